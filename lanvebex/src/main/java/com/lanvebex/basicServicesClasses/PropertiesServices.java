/*
 * Resolves setting labels and finds resource files (properties or JSON) on environment-variable
 * paths, the classpath or the file system, then fills in ODT placeholders. getSettingProperty
 * either reads "filename.properties" directly or asks EnoviaResourceBundle, then passes any
 * non-null label through replaceODTValues. getInputStream is the single file locator behind both
 * the properties and the JSON loaders. When ADL_ODT_IN is set, it tries several candidate paths in
 * turn, each through getInputStreamFromPath, which checks the context class loader before the
 * disk. Callers must close the stream they get back.
 */
package com.lanvebex.basicServicesClasses;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class PropertiesServices {

	private static final Logger _logger = Logger.getLogger(PropertiesServices.class.getName());

	public static String getSettingProperty(Context context, String filename, String key){
		// Uses the context's locale, or null when there is no context.
		return getSettingProperty(context, filename, context!=null ? context.getLocale() : null, key);
	}

	public static String getSettingProperty(Context context, String filename, Locale locale, String key) {
		// In ODT mode with ODT_WITHOUT_TRANSLATE set, the key comes back unchanged, before any
		// lookup or placeholder substitution.
		if(ContextHelper.getODTInfraUUID()!=null&&System.getenv("ODT_WITHOUT_TRANSLATE")!=null) {//no translation lookup: the key is returned as is
			return key;
		}
		String label = "";
		key = ContextHelper.isODTContext()?key.replace(ContextHelper.getODTInfraUUID(), ""):key;
		// With no context, or when the custom data isDebug_properties is "true", the file is read
		// directly; a read error is logged and the key itself becomes the label.
		if(context==null?true:"true".equals(context.getCustomData("isDebug_properties"))){
			try {
				label = getPropertiesWithFile(filename+".properties", key);
			} catch (IOException e) {
				_logger.log(Level.SEVERE, "catch getSettingProperty", e);
				label = key;
			}
		}
		else
			label = EnoviaResourceBundle.getProperty(context, filename, locale, key);
		// A null result from either lookup is returned as is, with no substitution.
		if(label!=null) {
			label = replaceODTValues(label);
		}
		return label;
	}
    
	/**
	 * Does nothing unless ADL_ODT_IN is set; both placeholders get the infra UUID, and for
	 * <ODT_INFRA_UUID> a null UUID gives an empty string.
	 */
	private static String replaceODTValues(String string){
		if(System.getenv("ADL_ODT_IN")==null)
			return string;
		String replacement = ContextHelper.getODTInfraUUID();
		return string.replaceAll("<ODT_UUID>", replacement).replaceAll("<ODT_INFRA_UUID>", replacement!=null?replacement:"");
	}

	public static boolean checkSiteOwnership(Context context, UObjectWithSelect bus) throws Exception {
		return checkSiteOwnership( context, bus,  "RepoPrivilege",true);
	}

	/**
	 * Returns false for attribute value "1", and also for "2" when includeExternal is set. A null
	 * bus or att, a missing value or any other value gives true; for example "2" with
	 * includeExternal false gives true.
	 */
	public static boolean checkSiteOwnership(Context context, UObjectWithSelect bus, String att, boolean includeExternal) throws Exception {
		if(bus!=null&&att!=null) {
			String repoRoleBus = bus.getSelectData(context,"attribute[" + att + "]");

			if(repoRoleBus!=null) {
				if("1".equals(repoRoleBus))
					return false;
				else if(includeExternal&&"2".equals(repoRoleBus))
					return false;
			}
		}
		return true;
	}

	private static String getPropertiesWithFile(String file, String key) throws IOException {
		return loadPropertiesWithFile2(file).getProperty(key);
	}

	/**
	 * Returns null only when reading throws; a missing file or null name gives an empty
	 * Properties, because no stream is loaded.
	 */
	protected static Properties loadPropertiesWithFile(String file)  {
		Properties p = null;

		try {
			p = loadPropertiesWithFile2(file);
		} catch (IOException e) {
			_logger.log(Level.INFO, "Can't load properties: "+file+" (PropertiesServices - getPropertiesWithFile)");
		}
		return p;
	}

	private static Properties loadPropertiesWithFile2(String file) throws IOException {
		Properties p  = new Properties();

		if (file != null) {

			try(InputStream in = getInputStream(file) ) {
				if(in != null) {
					// Reads as UTF-8 rather than the ISO-8859-1 that Properties.load uses for a
					// raw stream; try-with-resources closes the stream.
					p.load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
				}
			} 
		}
		return p;
	}


	/**
	 * Returns null when the file cannot be found or read. In ODT mode the object is serialized,
	 * placeholders are filled in, and the text is parsed again.
	 */
	public static JsonObject getJsonFile(String file) {
		JsonObject j = null;

		try(InputStream in = getInputStream(file) )  {
			if(in != null)
				j = Json.createReader(in).readObject();
		} catch (IOException ex) {
			_logger.log(Level.SEVERE, "Can't read file", ex);
		}

		if(j!=null&&System.getenv("ADL_ODT_IN")!=null)
			j = JsonServices.getJsonObject(replaceODTValues(j.toString()));

		return j;
	}

	public static InputStream getInputStream(String file)  {
		InputStream in =null;
		boolean inEnv = false;

		if(System.getenv("ADL_ODT_IN")!=null){
			// Removes the ADL_ODT_UUID value and the infra UUID from the name before it is used.
			file = file.replace(Objects.toString(System.getenv("ADL_ODT_UUID"), ""), "").replace(ContextHelper.getODTInfraUUID(), "");
			int posSlash1=file.lastIndexOf("/"), posSlash2=file.lastIndexOf("\\");
			// Takes the last separator of either kind; for "a/b/MyConf.properties" idxSlash is 3
			// and idxPoint is 10, so nameEnv is "MyConf".
			int idxSlash=posSlash1>posSlash2?posSlash1:posSlash2,idxPoint=file.lastIndexOf(".");
			// the file name without directory and extension names an environment variable holding the path
			String nameEnv = file.substring(idxSlash<0?0:idxSlash+1, idxPoint<0?file.length():idxPoint);

			String pathEnvironmentVariable = System.getenv(nameEnv);

			if(pathEnvironmentVariable==null)
				pathEnvironmentVariable = System.getenv(nameEnv);
			// Once the variable is set, only the ODT-folder candidates remain as fallbacks; the
			// plain-path tries below are skipped.
			if(pathEnvironmentVariable!=null) {
				inEnv = true;
				in = getInputStreamFromPath(pathEnvironmentVariable, true);
			}
			// Builds ADL_ODT_IN, ADL_ODT_SLASH, ODT_LOG_NAME, ADL_ODT_SLASH and then the name,
			// first with every "ODT" removed and then unchanged; these tries log nothing on
			// failure.
			if(in==null) {
				in = getInputStreamFromPath(System.getenv("ADL_ODT_IN")+System.getenv("ADL_ODT_SLASH")+System.getenv("ODT_LOG_NAME")+System.getenv("ADL_ODT_SLASH")+file.replace("ODT", ""), false);
				if(in==null)
					in = getInputStreamFromPath(System.getenv("ADL_ODT_IN")+System.getenv("ADL_ODT_SLASH")+System.getenv("ODT_LOG_NAME")+System.getenv("ADL_ODT_SLASH")+file, false);
			}
			// For names containing both "ODT" and "Default", the path is tried as given. If that
			// fails, the name with "ODT" removed is tried at the end.
			if(in==null&&file.contains("ODT")&&file.contains("Default")&&!inEnv) {
				in = getInputStreamFromPath(file, true);
				file=file.replace("ODT", "");
			}
		}

		// Outside ODT mode this is the only lookup.
		if(in==null&&!inEnv)
			in = getInputStreamFromPath(file, true);

		return in;
	}

	/**
	 * An invalid path gives null; alert only controls whether a failure is logged.
	 */
	private static InputStream getInputStreamFromPath(String file, boolean alert) {
		InputStream in = null;
		String path = null;
		try {
			path = FileSystems.getDefault().getPath(file).normalize().toString();
		} catch (InvalidPathException ex) {
			if(alert)
				_logger.log(Level.INFO, "-- >> Invalid path to file: "+file+" (PropertiesServices - getInputStream)");
			return null;
		}
		// Classpath resources are tried first, so a resource wins over a file of the same path on
		// disk.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		in = loader.getResourceAsStream(path);

		if(in==null) {

			try {
				in = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				if (alert) {
					_logger.log(Level.INFO, "-- >> Can't find file: " + path + " (PropertiesServices - getInputStream)");
				}
			}
		}
		return in;
	}
}
