/*
 * Shows at most one server-configured prompt at a time as an alert dialog, and remembers which
 * prompts the user has already seen. When startup settings change, dataUpdated scans the "prompts"
 * list against a stored record of shown prompts, keeps the first one that is new or was modified
 * since it was last shown, and posts displayAlert through bfgManager. displayAlert builds the
 * dialog on the top-most activity, or waits until a branding screen finishes. Closing by either
 * button or by dismissal goes through alertView, which logs the choice, follows any link, stores
 * the prompt's modified time and posts the closed notification. A non-null m_alertView marks an
 * open dialog and blocks a new selection.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class bfgNotificationUI implements DialogInterface.OnDismissListener {

	public static final String BFGRATING_NOTIFICATION_ALERT_UI_OPENED = "BFGRATING_NOTIFICATION_ALERT_UI_OPENED";
	public static final String BFGRATING_NOTIFICATION_ALERT_UI_CLOSED = "BFGRATING_NOTIFICATION_ALERT_UI_CLOSED";
	
	private static final String NOTIFICATIONS_SHOW_ONCE = "showOncePerUser";
	private static final String NOTIFICATIONS_MESSAGE_ID = "messageId";
	private static final String NOTIFICATIONS_MODIFIED_TIME = "modifiedDateTime";
	private static final String NOTIFICATIONS_SHOWN = "notificationsshown.pb";
	
	/**
	 * The prompt chosen by dataUpdated, which displayAlert and alertView both read; displayAlert
	 * clears it whenever it cannot show the dialog.
	 */
	Hashtable<String, Object> m_alertData;
	/**
	 * Non-null only while a dialog is open; dataUpdated returns early in that state.
	 */
	AlertDialog m_alertView;
	/**
	 * Built once in the constructor so displayAlert can be handed to bfgManager.post.
	 */
	Runnable m_displayAlertRunner;
	private static bfgNotificationUI instance = null;
	
	/**
	 * Returns null until initialize has run and again after destroy.
	 */
	public static bfgNotificationUI sharedInstance()
	{
		return instance;
	}

	public static void initialize() {
		if (instance == null) {
			instance = new bfgNotificationUI();
		}
	}
	
	/**
	 * Unsubscribes the instance from every notification and drops its references, so a later
	 * initialize builds a fresh, newly subscribed instance.
	 */
	public static void destroy() {
		if (null != instance) {
			NSNotificationCenter.defaultCenter().removeObserver(instance);
			instance.m_alertData = null;
			instance.m_alertView = null;
			instance.m_displayAlertRunner = null;
			
			instance = null;
		}
	}
	
	public bfgNotificationUI()
	{
		// The handler is given by name as a string, so it must keep matching the dataUpdated
		// method.
		NSNotificationCenter.defaultCenter().addObserver(this, "dataUpdated", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
		
		m_displayAlertRunner = new Runnable() { public void run() { displayAlert(); } };
	}
	
	/**
	 * A show-once prompt is recorded under one fixed key, whatever the app identifier is; any
	 * other prompt is recorded under the current app identifier, so it counts as unseen for a
	 * different identifier.
	 */
	private String getBundleKey(boolean bShowOnce)
	{
		String retName;
		
		if (bShowOnce) {
			retName = NOTIFICATIONS_SHOW_ONCE;
		} else {
			retName = bfgUtils.getAppIdentifier();
		}
		
		return retName;
	}
	
	//TODO: not using the parameter yet
	@SuppressWarnings("unchecked")
	public void dataUpdated(NSNotification notification)
	{
		// Leaves the open dialog and its m_alertData untouched.
		if (m_alertView != null) return;
		
		// Cleared first so that, when no prompt qualifies, nothing is posted.
		m_alertData = null;
		
		Vector<Hashtable<String, Object>> notifications;
		
		notifications = ((Vector<Hashtable<String, Object>>)bfgSettings.get("prompts"));
		
		if (notifications != null) {
			Hashtable<String, Object> notificationsShown;
			
			// Maps a message ID, as a string, to a table of bundle key to the modified time that
			// was recorded when that prompt closed.
			notificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
			for (int i = 0; i < notifications.size(); ++i) {
				Hashtable<String, Object> alertData = notifications.elementAt(i);
				Object notificationMsgId = alertData.get(NOTIFICATIONS_MESSAGE_ID);

				Hashtable<String, Object> theNotificationShown = (Hashtable<String, Object>)notificationsShown.get(notificationMsgId.toString());
				
				// A prompt is skipped only when a record exists under the matching key and its
				// time is not earlier than the prompt's modified time; a prompt edited later than
				// its recorded time is shown again.
				if (theNotificationShown != null) {
					boolean showOnce = bfgUtils.readBooleanFromDictionary(alertData, NOTIFICATIONS_SHOW_ONCE, false);
					String shownDateString = (String)theNotificationShown.get(getBundleKey(showOnce));
					
					if (shownDateString != null) {
						try {
							DateFormat dateFormatter = bfgUtils.sharedInstance().getDateFormatterCurrentZone();
							Date shownDate = dateFormatter.parse(shownDateString);
							Date newDate = dateFormatter.parse((String)alertData.get(NOTIFICATIONS_MODIFIED_TIME));
							
							if (shownDate.compareTo(newDate) >= 0) {
								continue;
							}
						} catch (Exception e) {
							Log.d("bfgNotificationUI", "Exception occurred parsing notification dates");
						}
					}
				}

				// Only the first qualifying prompt in list order is taken; later ones wait for
				// another update.
				m_alertData = alertData;
				break;
			}
			
			if (m_alertData != null) {
				bfgManager.post(m_displayAlertRunner);
			}
		}
	}
	
	/**
	 * Runs once the branding sequence completes; after 500 ms it unsubscribes itself and reruns
	 * the selection, because displayAlert cleared m_alertData when it deferred.
	 */
	public void _handleBrandingSequenceComplete(NSNotification notification) {
		final bfgNotificationUI ui = this;
		
		bfgManager.postDelayed(new Runnable() {
			public void run() {
				NSNotificationCenter.defaultCenter().removeObserver(ui, "BFGBRANDING_NOTIFICATION_COMPLETED", null);

				dataUpdated(null);
			}
		}, 500);
	}
	
	public void displayAlert() {

		if (m_alertData != null) {
			Activity parentActivity = bfgManager.sharedInstance().getTopMostViewController();
			
			// The prompt is dropped without being recorded, so the next dataUpdated may choose it
			// again.
			if (parentActivity == null) {
				m_alertData = null;
			} else if (parentActivity instanceof bfgBrandingViewController) {
				m_alertData = null;
				NSNotificationCenter.defaultCenter().addObserver(this, "_handleBrandingSequenceComplete", "BFGBRANDING_NOTIFICATION_COMPLETED", null);
			} else if (parentActivity.isFinishing()) {
				m_alertData = null;
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				String strTitle, strMessage, strCancel;
				
				strTitle = (String)m_alertData.get("title");
				strMessage = (String)m_alertData.get("message");
				strCancel = (String)m_alertData.get("cancelButtonTitle");
				
				if (strTitle != null) {
					builder.setTitle(strTitle);
				}

				if (strMessage != null) {
					builder.setMessage(strMessage);
				}
				
				if (strCancel != null) {
					builder.setNegativeButton(strCancel,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The cancel button passes index 0 explicitly, which alertView logs as
							// "cancel".
							alertView(dialog, 0);
						}
					});
				}
				
				// Maps button titles to link tables; only one title becomes the positive button.
				Hashtable<String, Object> otherButtonTitle = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");

				if (otherButtonTitle != null) {
					Set<String> setKeys = otherButtonTitle.keySet();

					if (setKeys.size() > 0) {
		    			// Hashtable key order is not defined, so with several titles the one
		    			// iterated first is used; alertView takes the first key the same way. The
		    			// positive button reports which as DialogInterface.BUTTON_POSITIVE, which
		    			// is -1, so alertView takes its default branch.
		    			builder.setPositiveButton(setKeys.toArray()[0].toString(),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								alertView(dialog, which);
							}
						});
					}
				}
				
				m_alertView = builder.create();
				m_alertView.setOwnerActivity(parentActivity);
				// Back-button or outside dismissals reach onDismiss and are recorded as a cancel.
				m_alertView.setOnDismissListener(this);

			    bfgReporting.sharedInstance().logData(26, m_alertData.get("messageId").toString());

				NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_OPENED, null), 0L);

				m_alertView.show();
			}
		}
	}
	
	/**
	 * Index 0 means cancel; any other index means the other button. Recording the prompt here is
	 * what keeps dataUpdated from choosing it again.
	 */
	private void alertView(DialogInterface alertView, int buttonIndex)
	{
		String buttonLogged = null;
		
		switch (buttonIndex) {
		case 0:
			{
				buttonLogged = "cancel";
			}
			break;
		default:
			{
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> buttonData = (Hashtable<String, Object>)m_alertData.get("otherButtonTitle");
				Set<String> keySet = buttonData.keySet();
			    Iterator<String> iterator = keySet.iterator();
			    String buttonDataName;
			    Hashtable<String, Object> linkData = null;
			    String strLink = null, strLinkType = null;
			    
			    if (iterator.hasNext()) {
			        buttonDataName = iterator.next();
	
					linkData = (Hashtable<String, Object>)buttonData.get(buttonDataName);
					
					if (linkData != null) {
						strLink = (String)linkData.get("link");
						strLinkType = (String)linkData.get("linkType");
					}
			    }				
				
				if (strLink != null) {
					// A link type of "internal", in any letter case, opens the in-app browser; any
					// other type, or none, ends the session with the "notification" event and
					// navigates away.
					if (strLinkType != null && strLinkType.compareToIgnoreCase("internal") == 0) {
						bfgManager.sharedInstance().showWebBrowser(strLink);
					} else {
						bfgManager.sharedInstance().setSessionEndEvent("notification");
						bfgManager.sharedInstance().navigateToURL(strLink);
					}
				}
				buttonLogged = "yes";
			}
			break;
		}
		
	    bfgReporting.sharedInstance().logData(27, buttonLogged);
		
		// Cleared before recording, so the dismissal that follows a button click finds no matching
		// dialog and does not run this method a second time.
		m_alertView = null;
		
		//Need to save that this one was shown
		Hashtable<String, Object> notificationsShown, theNotificationShown;
		
		notificationsShown = bfgUtils.getPasteboardItem(NOTIFICATIONS_SHOWN);
		Object notificationMsgId = m_alertData.get(NOTIFICATIONS_MESSAGE_ID);
		Object pasteboardItem = notificationsShown.get(notificationMsgId.toString());
		
		// Works on a copy of the existing record so keys stored under other bundle keys are kept.
		if (pasteboardItem != null && pasteboardItem instanceof Hashtable<?, ?>) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> tableTemp = (Hashtable<String, Object>)pasteboardItem;
			theNotificationShown = (Hashtable<String, Object>)tableTemp.clone();
		} else {
			theNotificationShown = new Hashtable<String, Object>();
		}
		
		boolean showOnce = bfgUtils.readBooleanFromDictionary(m_alertData, NOTIFICATIONS_SHOW_ONCE, false);
		Object modifiedTime = m_alertData.get(NOTIFICATIONS_MODIFIED_TIME);
		// Stores the prompt's modified time, which dataUpdated later compares against the prompt
		// list.
		theNotificationShown.put(getBundleKey(showOnce), modifiedTime);

		notificationsShown.remove(notificationMsgId.toString());
		// The ID is read as an integer here, with 0 when it is missing or unreadable.
		notificationsShown.put(Integer.toString(bfgUtils.readIntFromDictionary(m_alertData, NOTIFICATIONS_MESSAGE_ID, 0)), theNotificationShown);
		bfgUtils.setPasteboardItem(NOTIFICATIONS_SHOWN, notificationsShown);
		
		NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(BFGRATING_NOTIFICATION_ALERT_UI_CLOSED, null), 0L);
	} 
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Acts only for the dialog still being tracked, so a button click that already ran
		// alertView is not followed by a second cancel.
		if (m_alertView != null && m_alertView == dialog) {
			alertView(dialog, 0);
		}		
	}
}
