/*
 * Carries the settings that addDescription passes down: how new attributes combine with existing
 * ones, the element type, the modeler and whether ancestors are searched. The defaults are ADD,
 * BUSINESSOBJECT, ER and inheritance on.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.masks.MaskConstant;

public class ENOMaskOptions {
  ENOMaskConcat                   concatOption    = ENOMaskConcat.ADD;
  ENONavUtils.ElementType         elementType     = ENONavUtils.ElementType.BUSINESSOBJECT;
  MaskConstant.ObjectTypeModeler  modeler         = MaskConstant.ObjectTypeModeler.ER;
  boolean                         withInheritance = true;

  /**
   * The flag only switches the element type to INTERFACE; withInheritance keeps its default of
   * true unless setWithInheritance is called.
   */
  public ENOMaskOptions(boolean withInheritance) {
    super();
    if(withInheritance) elementType = ENONavUtils.ElementType.INTERFACE;
  }

  public ENOMaskConcat getConcatOption() {
    return concatOption;
  }
  public void setConcatOption(ENOMaskConcat concatOption) {
    this.concatOption = concatOption;
  }
  public ENONavUtils.ElementType getElementType() {
    return elementType;
  }
  public void setElementType(ENONavUtils.ElementType elementType) {
    this.elementType = elementType;
  }
  public MaskConstant.ObjectTypeModeler getModeler() {
    return modeler;
  }
  public void setModeler(MaskConstant.ObjectTypeModeler modeler) {
    this.modeler = modeler;
  }
  public boolean isWithInheritance() {
    return withInheritance;
  }
  public void setWithInheritance(boolean withInheritance) {
    this.withInheritance = withInheritance;
  }

}
