package com.lanvebex.basicServicesClasses;

import com.lanvebex.properties.models.NotificationBase;
import com.matrixone.apps.domain.util.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class GenericServicesEvolved {

	/**
	 * Executes the MQL command. Notably respects the required messages order delivered by MQL
	 * @param Context corresponding to the current user
	 * @param String containing the MQL command
	 * @param List<String> arguments used in the MQL command
	 * @param String containing the application name used to map the codes
	 * @return List<NotificationBase> list containing all the notifications issued by the MQL command 
	 * @throws Exception
	 */
	public static List<NotificationBase> executeMQL(Context context, String MQL, List<String> args, String writenCode) throws Exception {
		
			// Execute the MQL
			MQLCommand MQLResult = new MQLCommand();
			MQLResult.executeCommand(context, MQL, args);

			// Generate notifications to be returned from the MQL result
			return generateNotificationFromMQLResult(context, MQLResult, writenCode);	
		}

	/**
	 * @param Context corresponding to the current user	 
	 * @param MQLCommand the result of the MQL command execution
	 * @param writenCode string used within enoAttributesStringResource.properties file
	 * @return List of NotificationBase created from the errors generated in the executed MQL command
	 * @throws Exception
	 */
	protected static List<NotificationBase> generateNotificationFromMQLResult(Context context, MQLCommand MQLResult, String writenCode) throws Exception {
		return generateNotificationFromMQLResult(context, MQLResult, writenCode, "enoAttributesStringResource");
	}

	/**
	 * @param Context corresponding to the current user
	 * @param MQLCommand the result of the MQL command execution
	 * @param writenCode string used within properties file
	 * @param bundle name of the properties file that should be used to map the error code
	 * @return List of NotificationBase created from the errors generated in the executed MQL command
	 * @throws Exception
	 */
	private static List<NotificationBase> generateNotificationFromMQLResult(Context context, MQLCommand MQLResult, String writenCode,
			String bundle) throws Exception {
		if (null == MQLResult) {
			return null;
		}
		return generateNotificationFromStringErrors(context, MQLResult.getError(), writenCode, bundle);
	}

	/**
	 * @param Context corresponding to the current user
	 * @param errors string containing al the errors to be converted
	 * @param writenCode string used within properties file
	 * @return List of NotificationBase created from the errors generated
	 * @throws Exception
	 */
	public static List<NotificationBase> generateNotificationFromStringErrors(Context context, String errors, String writenCode,
			String bundle) throws Exception {
		return generateNotificationFromStringErrors(context, errors, writenCode, bundle, new String[] {});
	}

	/**
	 * @param Context corresponding to the current user
	 * @param errors string containing al the errors to be converted
	 * @param writenCode string used within properties file
	 * @param bundle name of the properties file that should be used to map the error code
	 * @param args list of substitution that can be used on the retrieved code
	 * @return List of NotificationBase created from the errors generated
	 * @throws Exception
	 */
	private static List<NotificationBase> generateNotificationFromStringErrors(Context context, String errors, String writenCode,
			String bundle, String[] args) throws Exception {
		List<NotificationBase> notifications = null;
		if (errors != null && errors.length() != 0) {
			notifications = new ArrayList<>();
			String[] errorStrings = Pattern.compile("Error: #|Warning: #").split(errors);
			// When code 1500249 directly follows 1900068, it is dropped. Only this exact pair of
			// positions is checked.
			if(errorStrings.length > 2 && errorStrings[1].contains("1900068") && errorStrings[2].contains("1500249")) {
				ArrayList<String> errorList = new ArrayList<String>(Arrays.asList(errorStrings));
				errorList.remove(2);
				// toArray reuses the longer array, so its last slot becomes null, which the null
				// check below skips.
				errorStrings = errorList.toArray(errorStrings);
			}
			for (String errorString : errorStrings) {
				if (errorString != null) {
					int errorCodeEnd = errorString.indexOf(":");
					if (errorCodeEnd >= 0) {
						String errorCode = errorString.substring(0, errorCodeEnd);
						String key = "enoAttributes.Server.Error.update";
						// A null writenCode throws here.
						if (!writenCode.equals("")) {
							key += "." + writenCode;
						}
						key += ".Code" + errorCode;
						String messageFromCode = MessageUtil.getMessage(context, null, key, args, null, context.getLocale(), bundle);
						// Example: for "123: java.lang.Exception: bad value", the code is "123"
						// and the message is "bad value".
						String extractedMessage = errorString.substring(errorCodeEnd + 1).replaceFirst("^\\sjava.lang.Exception:\\s", "");
						int cr = extractedMessage.indexOf("\n");
						if (cr > 0) {
							extractedMessage = extractedMessage.substring(0, cr);
						}
						// The extracted text replaces a missing bundle entry only when there is
						// text after the colon. Otherwise the raw key is kept as the message.
						if ((messageFromCode.equals(key) || messageFromCode == null) && errorCodeEnd + 1 < errorString.length()) {
							// No error found in the error file, we then take a look to the error message
							messageFromCode = extractedMessage;
						}
						NotificationBase notification = new NotificationBase(messageFromCode);
						notification.setCode(errorCode);
						notifications.add(notification);
					}
				}
			}
		}
		return notifications;
	}
}
