/*
 * Defines shared constants for the service layer and a MetaType enum for the three MQL item kinds
 * (bus, rel, path). Each MetaType gives its MQL keyword and a one-letter prefix. MetaType.build
 * turns a request string into a constant through the private buildEnum helper.
 */
package com.lanvebex.basicServicesClasses;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class GenericServiceConstants {
    private static final XLogger _logger = XLoggerFactory.getXLogger(GenericServiceConstants.class);

    public static final String emxEditPropMask = "emxEditPropMask";
    public static final String emxEditPropMaskODT = "emxEditPropMaskODT";

    public static enum MetaType {
        bus, rel, path;

        /**
         * Only rel is renamed, to "connection"; bus and path return their own constant names.
         */
        public String getMQLType() {
            if (this.equals(rel)) {
                return "connection";
            }
            return this.toString();
        }

        public char getPrefix() {
            switch (this) {
                case path:
                    return 'P';
                case bus:
                    return 'B';
                case rel:
                    return 'R';
                default:
                    throw new RuntimeException("Unknown metatype: " + this.toString());
            }
        }

        public static MetaType build(String metaType, Response.Status status) {
            return buildEnum(MetaType.class, metaType, status);
        }
    }

    /**
     * Matching is exact and case-sensitive, so "bus" resolves but "Bus" does not. An unknown name
     * is logged, then rethrown as a WebApplicationException that carries the status the caller
     * chose.
     */
    private static <E extends Enum<E>> E buildEnum(Class<E> enumType, String value, Response.Status status) {
        try {
            return Enum.valueOf(enumType, value);
        } catch (IllegalArgumentException e) {
            _logger.catching(e);
            throw new WebApplicationException(status);
        }
    }
}
