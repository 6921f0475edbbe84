/*
 * Static helpers for the REST services: splitting the user's role into security-context parts,
 * telling business-object ids from relationship ids, and turning MQL error text into notification
 * lists and JSON error sub-responses. The error path runs
 * generateErrorSubResponseFromStringErrors, then generateErrorsFromStringErrors, which reads
 * either the "Error: #"/"Warning: #" format or, through the recursive parseMQLErrors, the
 * "Message:/Severity:/ErrorCode:" format. Each code is resolved through getMessageFromCode against
 * a resource bundle. checkIsLockedByOtherPerson reads reservation or lock fields and calls
 * generateErrorForLockedByOther. The class keeps no mutable state between calls.
 */
package com.lanvebex.basicServicesClasses;

import com.lanvebex.basicServicesClasses.beans.PCSObject;
import com.lanvebex.collaborative.CollabNotification;
import com.lanvebex.collaborative.Severity;
import com.lanvebex.properties.itf.ENOUObjectItf;
import com.lanvebex.properties.models.NotificationBase;
import com.lanvebex.properties.models.SeverityBase;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MessageUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.vplm.posbusinessmodel.SecurityContext;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Role;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class GenericServiceImplementation {

	public static final String CHANGE_OWNER = "changeOwner";
	public static final String CHANGE_ORG = "changeOrg";
	public static final String CHANGE_COLLAB = "changeCollab";
	public static final String ERRCODERESERVED = "500006";
    private static final String LOCKED = "locked";	
    private static final String LOCKER = "locker";
    private static final String RESERVED = "reserved";
    private static final String RESERVEDBY = "reservedby";
	
	private static final Logger _log = Logger.getLogger(GenericServiceImplementation.class.getName());

	public static String[] getSecurityContext(Context context) {

		// Slot 0 holds the role with "ctx::" removed, and slots 1 to 3 hold the parents found at
		// its start, in its middle and at its end. For example, "ctx::R.O.P" with parents R, O and
		// P gives [R.O.P, R, O, P]. Any slot with no matching parent stays null.
		String[] securityContexts = new String[4];
		
		// The measure is stopped after the try, so it ends even when getParents throws.
		PCSObject dtroleget = PCSServices.start(context, "get roles security");
		
		String scope = context.getRole();
		Role role = new Role(scope);
		// replaceFirst takes a regex, and "ctx::" contains no special characters. It removes the
		// first occurrence wherever it appears.
		String cleanRole = scope.replaceFirst("ctx::", "");
		try {
			StringList ctxList = role.getParents(context, false);
			securityContexts[0] = cleanRole;

			for (Iterator iterator = ctxList.iterator(); iterator.hasNext();) {
				String ctxScope = (String) iterator.next();
				// The null check keeps the first prefix match. A later parent that is also a
				// prefix fails this test, and the indexOf branch then stores it in slot 2. Slot 2
				// keeps the last contained parent found.
				if (cleanRole.startsWith(ctxScope) && securityContexts[1] == null) {
					securityContexts[1] = ctxScope;
				} else if (cleanRole.endsWith(ctxScope) && securityContexts[3] == null) {
					securityContexts[3] = ctxScope;
				} else if (cleanRole.indexOf(ctxScope) >= 0) {
					securityContexts[2] = ctxScope;
				}
			}

		} catch (MatrixException e) {
			// The array is still returned, holding whatever slots were filled before the failure.
			e.printStackTrace();
		}
		PCSServices.stop(dtroleget);
		return securityContexts;
	}

	public static DomainObject getSecurityContext(Context context, String scopedRole) throws FrameworkException {
		return SecurityContext.getSecurityContext(context, scopedRole);
	}

	/**
	 * This and the two getters below return null when the object is not a SecurityContext
	 * instance.
	 */
	public static String getProjectName(Context context, DomainObject secuContext) throws FrameworkException {
		if (secuContext instanceof SecurityContext) {
			return ((SecurityContext) secuContext).getProjectName(context);
		}
		return null;
	}

	public static String getRoleName(Context context, DomainObject secuContext) throws FrameworkException {
		if (secuContext instanceof SecurityContext) {
			return ((SecurityContext) secuContext).getRoleName(context);
		}
		return null;
	}

	public static String getOrganizationName(Context context, DomainObject secuContext) throws FrameworkException {
		if (secuContext instanceof SecurityContext) {
			return ((SecurityContext) secuContext).getOrganizationName(context);
		}
		return null;
	}

	public static String getLanguage(Context context, HttpServletRequest httpServletRequest) {
		// The raw header value is returned as sent, for example "fr-FR,fr;q=0.9". The session
		// language is used only when the header is absent.
		String language = httpServletRequest.getHeader("Accept-Language");
		if (language == null) {
			language = context.getSession().getLanguage();
		}
		return language;
	}

	public static Map<String, String> findTypeBusRelFromId(Context context, List<String> listId) {
		return findTypeBusRelFromId(context, listId, false);
	}

	/**
	 * Find if the id is a business object or a relationship
	 * 
	 * @param context     the context
	 * @param ids         the list of ids
	 * @param findBussObj also match on the object id when the physical id does
	 *                    not match
	 * @return The map where the key is the id and the value the type.
	 */
	public static Map<String, String> findTypeBusRelFromId(Context context, List<String> ids, boolean findBussObj) {
		// Each input id becomes a key, so duplicate ids collapse into one entry.
		Map<String, String> map = new HashMap<>();
		PCSServices.startMeasure(context, "BusRel");

		// first we separate rel and bus based on id
		for (String id : ids) {
			// This is a first guess from the id text alone: ids containing "cid:" are marked bus
			// and all others rel. The query below can then upgrade a rel guess to bus.
			if (id.contains("cid:")) {
				map.put(id, "bus");
			} else {
				map.put(id, "rel");
			}
		}

		// All ids are queried as business objects. Any returned row that matches an input id marks
		// that id as bus, so an id stays "rel" only if no business object matched it.
		JsonArray results = MQLServices.getMultipleObjectSelect(context, ids, Arrays.asList("physicalid", "id"),
				GenericServiceConstants.MetaType.bus, null, findBussObj);
		results.forEach(bean -> {
			JsonObject obj = ((JsonObject) bean).getJsonObject("selectdata");
			String id = JsonServices.getString(obj, "physicalid");
			boolean isPresent = ids.contains(id);

			// With findBussObj the object id is tried when the physical id is not in the list. If
			// it matches, the map key is that object id.
			if (!isPresent && findBussObj) {
				id = JsonServices.getString(obj, "id");
				if (id != null) {
					isPresent = ids.contains(id);
				}
			}

			if (isPresent) {
				map.put(id, "bus");
			}

		});
		// This count of returned rows is stored in the same map as the ids, so callers that
		// iterate the map also meet this key.
		map.put("_numberOfBus", String.valueOf(results.size()));
		PCSServices.stopMeasure(context, "BusRel", "bus rel find");
		return map;
	}

	public static String findTypeBusRelFromId(Context context, String id) {
		// The result is "bus" or "rel" for that id.
		return findTypeBusRelFromId(context, Arrays.asList(id)).get(id);
	}

	/**
	 * Build an error sub response from the errors of an MQL command, using the
	 * default bundle
	 */
	protected static SubResponse generateErrorSubResponseFromMQLResult(Context context, MQLCommand MQLResult, String writenCode)
			throws Exception {

		return generateErrorSubResponseFromMQLResult(context, MQLResult, writenCode, "enoAttributesStringResource");
	}

	/**
	 * Build an error sub response from the errors of an MQL command
	 */
	private static SubResponse generateErrorSubResponseFromMQLResult(Context context, MQLCommand MQLResult,
			String writenCode, String bundle) throws Exception {
		if (null == MQLResult) {
			// With no command there is no error text, so the response is a bare 500 with no body.
			return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR);
		}
		return generateErrorSubResponseFromStringErrors(context, MQLResult.getError(), writenCode, bundle);
	}

	/**
	 * Build an error sub response from an error string, without message
	 * parameters
	 */
	public static SubResponse generateErrorSubResponseFromStringErrors(Context context, String errors, String writenCode,
			String bundle) throws Exception {
		// An empty parameter array means bundle messages receive no substitutions.
		return generateErrorSubResponseFromStringErrors(context, errors, writenCode, bundle, new String[]{});
	}

	/**
	 * Parses text laid out as "Message: m1 Severity: s1 ErrorCode: c1 Message: m2 Severity: s2
	 * ErrorCode: c2" by scanning backwards from errorStart. The first call gets code c2 (up to the
	 * end), then s2 and m2. It then recurses with errorStart at m2's "Message:", so c1 runs up to
	 * that marker. Because each notification is inserted at index 0, the list ends in textual
	 * order. Parsing stops at the first block missing any of the three markers, which drops every
	 * block before it.
	 */
	private static void parseMQLErrors(Context context, String errors, String writenCode, String bundle,
			String[] parameters, int errorStart, List<NotificationBase> notifications) {
		String messageFromCode = null;
		String codeDelimiter = "ErrorCode:";
		int errorCodeStart = errors.lastIndexOf(codeDelimiter, errorStart);
		if (errorCodeStart >= 0) {
			String errorCode = errors.substring(errorCodeStart + codeDelimiter.length(), errorStart).trim();
			String severityDelimiter = "Severity:";
			int severityStart = errors.lastIndexOf(severityDelimiter, errorCodeStart);
			if (severityStart >= 0) {
				// The severity text is extracted only to mark where the message ends; it is not
				// stored.
				String severity = errors.substring(severityStart + severityDelimiter.length(), errorCodeStart).trim();
				String messageDelimiter = "Message:";
				int messageStart = errors.lastIndexOf(messageDelimiter, severityStart);
				if (messageStart >= 0) {
					String message = errors.substring(messageStart + messageDelimiter.length(), severityStart).trim();
					messageFromCode = getMessageFromCode(context, writenCode, errorCode, bundle, parameters, message);
					// A failed lookup keeps the MQL message.
					NotificationBase notification = new NotificationBase(messageFromCode != null ? messageFromCode : message);
					notification.setCode(errorCode);
					notification.setOriginMessage(message);
					notifications.add(0, notification);
					parseMQLErrors(context, errors, writenCode, bundle, parameters, messageStart, notifications);
				}
			}
		}
	}

	private static List<NotificationBase> parseMQLErrors(Context context, String errors, String writenCode, String bundle,
			String[] parameters) {
		List<NotificationBase> notifications = new ArrayList<>();
		// Starting at the full length means the last error block is read first. Text with no
		// "ErrorCode:" yields an empty list, not null.
		parseMQLErrors(context, errors, writenCode, bundle, parameters, errors.length(), notifications);
		return notifications;
	}

	private static String getMessageFromCode(Context context, String writenCode, String errorCode, String bundle,
			String[] parameters, String originMessage) {
		String messageFromCode = null;
		// Key example: writenCode "title" and code "800001" give
		// "enoAttributes.Server.Error.update.title.Code800001". An empty or null writenCode leaves
		// out the middle part.
		String key = "enoAttributes.Server.Error.update";
		if (writenCode != null && !writenCode.equals("")) {
			key += "." + writenCode;
		}
		key += ".Code" + errorCode;
		if (bundle == null) {
			bundle = "enoAttributesStringResource";
		}
		try {
			messageFromCode = MessageUtil.getMessage(context, null, key, parameters, null, context.getLocale(), bundle);
			// A missing key comes back as the key itself, so both that case and null fall back to
			// the MQL message.
			if (messageFromCode == null || messageFromCode.equals(key)) {
				messageFromCode = originMessage;
			}

		} catch (Exception e) {
			// If the lookup throws, messageFromCode is still null, and callers receive null.
			_log.log(Level.SEVERE, "error during getting message from code", e);
		}
		return messageFromCode;
	}

	public static List<NotificationBase> generateErrorsFromStringErrors(Context context, String errors,
			String writenCode, String bundle, String[] parameters) {
		List<NotificationBase> notifications = null;
		// A null or empty error string yields null, not an empty list.
		if (errors != null && !errors.isEmpty()) {
			if (errors.contains("Error: #") || errors.contains("Warning: #")) {
				notifications = new ArrayList<>();
				// Each piece after a marker reads "code:message", for example "800001:[1] Process
				// method failed: ..." gives code "800001". The text before the first marker is
				// also processed and yields a notification only if it contains a colon.
				for (String errorString : Pattern.compile("Error: #|Warning: #").split(errors)) {
					int errorCodeEnd = errorString.indexOf(":");
					if (errorCodeEnd >= 0) {
						String errorCode = errorString.substring(0, errorCodeEnd);
						String extractedMessage = errorString.substring(errorCodeEnd + 1);
						// example of errorString : 800001:[1] Process method failed:
						// null:java.lang.NullPointerException: Error Message[ERROR_MESSAGE:800001] .
						int cr = extractedMessage.indexOf("\n");
						// Only the first line of the message is kept. A message that starts with a
						// newline (cr == 0) is kept whole.
						if (cr > 0) {
							extractedMessage = extractedMessage.substring(0, cr);
						}
						String message = getMessageFromCode(context, writenCode, errorCode, bundle, parameters,
								extractedMessage);
						if (message == null) {
							// A failed lookup returns null for the whole call, and any
							// notifications already collected are discarded.
							return null;
						}
						NotificationBase notification = new NotificationBase(message);
						notification.setCode(errorCode);
						notification.setOriginMessage(extractedMessage);
						notifications.add(notification);
					}
				}
			} else {
				// Without "#" markers, the "Message:/Severity:/ErrorCode:" layout is tried
				// instead.
				notifications = parseMQLErrors(context, errors, writenCode, bundle, parameters);
			}
		}
		return notifications;
	}

	/**
	 * Build an error sub response listing the errors found in the error string
	 * 
	 * @return the sub response, or null if no error could be extracted
	 */
	public static SubResponse generateErrorSubResponseFromStringErrors(Context context, String errors, String writenCode,
			String bundle, String[] parameters) throws Exception {
		List<NotificationBase> notifications = generateErrorsFromStringErrors(context, errors, writenCode, bundle,
				parameters);
		SubResponse subResponse = null;

		// A null list (empty input or a failed lookup) gives a null sub-response. An empty list
		// still gives a 500 whose "errors" array is empty.
		if (notifications != null) {
			JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
			for (NotificationBase notification : notifications) {
				JsonObjectBuilder objBuilder = Json.createObjectBuilder();
				objBuilder.add("originalMessage", notification.getOriginMessage());
				objBuilder.add("message", notification.getMessage());
				objBuilder.add("code", notification.getCode());
				arrayBuilder.add(objBuilder);
			}

			JsonObjectBuilder objBuilder = Json.createObjectBuilder();
			objBuilder.add("errors", arrayBuilder);
			subResponse = new SubResponse(Response.Status.INTERNAL_SERVER_ERROR, objBuilder.build());
		}
		return subResponse;
	}

	/**
	 * Return if a notification has failed
	 * 
	 * @param notifications the notifications
	 * @return true if one notification has failed
	 */
	public static boolean oneNotificationHasFailed(Collection<NotificationBase> notifications) {

		// Stops at the first failed notification. An empty collection gives false.
		boolean result = false;
		for (NotificationBase notificationBase : notifications) {
			result = notificationHasFailed(notificationBase);
			if (result) {
				break;
			}
		}
		return result;
	}

	public static boolean notificationHasFailed(NotificationBase notificationBase) {
		// Only ERROR severity counts as failed; null entries and other severities do not.
		return (notificationBase != null && notificationBase.getSeverityBase() == SeverityBase.ERROR);
	}

	/**
	 * Create subResponse from collab notif
	 * 
	 * @param collabNotif the notification
	 * @return the error sub response
	 */
	public static SubResponse createSubResponseFromNotification(CollabNotification collabNotif) {
		// The notification's own severity is kept, but the status is still 500.
		return createSubResponseFromStringError(collabNotif.getMessage(), collabNotif.getSeverity(), collabNotif.getCode());
	}

	/**
	 * Create subResponse from string error
	 * 
	 * @param error the error message
	 * @return the error sub response
	 */
	public static SubResponse createSubResponseFromStringError(String error, String code) {
		// Uses ERROR severity by default.
		return createSubResponseFromStringError(error, Severity.ERROR, code);
	}

	/**
	 * Create subResponse from string error
	 * 
	 * @param error the error message
	 * @return the error sub response
	 */
	public static SubResponse createSubResponseFromStringError(String error, Severity severity, String code) {
		JsonArrayBuilder listError = getListErrorFromError(error, severity, code);
		JsonObjectBuilder obBuilder = Json.createObjectBuilder();
		obBuilder.add("errors", listError);
		// The status is 500 whatever the severity, so a warning also produces an error response.
		return new SubResponse(Response.Status.INTERNAL_SERVER_ERROR, obBuilder.build());
	}

	protected static JsonArrayBuilder getListErrorFromError(String error, Severity severity, String code) {
		// The single error is wrapped as a notification so that it shares the list serialisation
		// used for multiple errors.
		CollabNotification collabNotification = new CollabNotification(error);
		collabNotification.setCode(code);
		collabNotification.setSeverity(severity);
		return getListErrorFromErrors(Arrays.asList(collabNotification));
	}

	public static JsonArrayBuilder getListErrorFromErrors(List<NotificationBase> errors) {
		JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
		for (NotificationBase noti : errors) {
			JsonObjectBuilder objBuilderError = Json.createObjectBuilder();
			String code = noti.getCode();
			if (code == null) {
				// A notification without a code is reported as "000".
				code = "000";
			}
			objBuilderError.add("message", noti.getMessage());
			objBuilderError.add("code", code);
			objBuilderError.add("type", noti.getSeverityBase().toString());
			arrayBuilder.add(objBuilderError);
		}
		return arrayBuilder;
	}

	/**
	 * Check if a VPMReference is locked by someone
	 * 
	 * @param context
	 * @param vpmRef  the vpmReference to check
	 * @return The notification if locked else null
	 * @throws MatrixException
	 */
	public static CollabNotification checkIsLockedByOtherPerson(Context context, UObjectWithSelect vpmRef)
			throws MatrixException {
		return checkIsLockedByOtherPerson(context, (ENOUObjectItf)vpmRef);
	}
	
	public static CollabNotification checkIsLockedByOtherPerson(Context context, ENOUObjectItf vpmRef)
			throws MatrixException {

		String user = context.getUser();
		// We only apply this rule if the user is a simple user
		boolean bYouAreVPLMAdmin = false;
		// In an ODT context the admin role is not queried, so every user goes through the lock
		// check.
		if (!ContextHelper.isODTContext()) {
			bYouAreVPLMAdmin = PersonUtil.hasAnyAssignment(context, "role_VPLMAdmin");
		}
		// VPLMAdmin users skip the check entirely and always get null.
		if (bYouAreVPLMAdmin) {
			return null;
		}
		CollabNotification notification = null;
		String physicalid = vpmRef.getPhysicalId(context);
		boolean isCid = UObjectWithSelect.isCID(physicalid);
		StringList fields = new StringList();
		int isReserved = 0; // Is this object reserved
		int isReservedBuss = 0; // Is the business reserved
		String modelFields = "";
		String modelFieldsReserved = "";

		// CID ids select content and branch reservation fields together. Other ids select
		// locked/locker on DEC objects, or reserved/reservedby otherwise.
		if (isCid) {
			fields = new StringList(new String[] { "contentreserved", "contentreservedby", "branch.reserved", "branch.reservedby" });
		} else {
			modelFields = LOCKED; 
			modelFieldsReserved = LOCKER;
			if (!vpmRef.isDECObject(context)) { 
				modelFields = RESERVED; 
				modelFieldsReserved = RESERVEDBY;
			}
			fields = new StringList(new String[] { modelFields, modelFieldsReserved });
		}
		if (isCid) {
			// Each selected value is a StringList, and only its first entry is used.
			Hashtable objData = vpmRef.getSelectData(context, fields);
			// Checking fields on Business resource
			String strIsReservedBuss = ((StringList) objData.get("branch.reserved")).get(0);
			if (null != strIsReservedBuss) {
				// Boolean.valueOf is true only for "true", ignoring case. Any other text leaves
				// the flag at 0.
				boolean boolIsReservedBuss = Boolean.valueOf(strIsReservedBuss);
				if (boolIsReservedBuss == true)
					isReservedBuss = 1;
			}
			// Checking fields on ContentResource
			String strIsResevered = ((StringList) objData.get("contentreserved")).get(0);
			if (null != strIsResevered) {
				boolean boolIsReserved = Boolean.valueOf(strIsResevered);
				if (boolIsReserved == true)
					isReserved = 1;
			}
			// Check if the object is reserved
			if (1 == isReservedBuss) {
				String reservedBy = ((StringList) objData.get("branch.reservedby")).get(0);
				notification = generateErrorForLockedByOther(context, reservedBy, user, vpmRef);
			}
			// The content is only checked if the business gave no error
			if (null == notification) {
				if (1 == isReserved) {
					String reservedBy = ((StringList) objData.get("contentreservedby")).get(0);
					notification = generateErrorForLockedByOther(context, reservedBy, user, vpmRef);
				}
			}
		} else {
			// Checking if the object is locked
			String strIsLocked = vpmRef.getSelectData(context, modelFields);
			if (null != strIsLocked) {
				boolean boolIsLocked = Boolean.valueOf(strIsLocked);
				if (boolIsLocked == true) {
					// The object is opened before the locker field is read.
					vpmRef.open(context); // We need to open the object
					String lockedBy = vpmRef.getSelectData(context, modelFieldsReserved);
					notification = generateErrorForLockedByOther(context, lockedBy, user, vpmRef);
				}
			}
		}
		return notification;
	}

	private static CollabNotification generateErrorForLockedByOther(Context context, String lockedBy, String user,
			ENOUObjectItf vpmRefence) {
		CollabNotification notification = null;
		// The locker is compared with the user without regard to case. A lock held by the user
		// yields null.
		if (!lockedBy.equalsIgnoreCase(user)) {
			String sType = "";     			
			String sName = "";
			List list = new ArrayList();
             	
			String bundleName = "PLMServer_CollabErrors";
			String key = "PLM_LockedComponentAdv.Diagnostic";
             	
			// The label shown is Title, or V_Name when Title is null or empty, or the object name
			// when both are null or empty.
			String title = vpmRefence.getSelectData(context, "attribute[Title]");
			String ObjectName = vpmRefence.getName();
			if ((null == title) || (title.isEmpty()) || (title.isEmpty())) {
				title = vpmRefence.getSelectData(context, "attribute[V_Name]");
			}
			if ((null != title) && (!title.isEmpty()) && (!title.isEmpty())) {
				ObjectName = title;
			}
             	
			// The message parameters are, in order, an empty type, the label, an empty name and
			// the locker.
			list.add(sType);
			list.add(ObjectName);
			list.add(sName);
			list.add(lockedBy);
             	
			String internalMessage = "";
			try
			{
				internalMessage = MessageUtil.getMessage(context, null, key, list.toArray(), null, context.getLocale(), bundleName);
			} catch (Exception e) {
				// If the bundle lookup throws, a fixed English text is used. The code is always
				// ERRCODERESERVED.
				internalMessage = "Object locked by other";
			}

			notification = new CollabNotification(internalMessage);
			notification.setCode(ERRCODERESERVED);
		}
		return notification;
	}

}
