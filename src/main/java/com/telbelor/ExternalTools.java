/*
 * Connects game-side calls to the bfg library services: event reporting, rating prompts, in-app
 * purchase, web pages, store links and saving media to shared storage. Reporting calls made while
 * PlacementController.isPlacementContentOpened is true are not sent right away. Each becomes a
 * PlacementEvent in placementEvents, and each onPlacementContentClosed call removes the oldest one
 * and re-invokes its method on the UI thread, with RequestType mapping the stored name back to a
 * method. Purchase state combines PurchaseController with DebugPurchase, and buyPress picks a
 * failure dialog for each purchase backend. The save methods write under public media directories
 * and then ask the media scanner to index the file.
 */
package com.telbelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgRating;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;
import com.telvator.bfglib.bfgpurchase.bfgAmazonVerification;
import com.telvator.bfglib.bfgpurchase.bfgGoogleVerification;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseAmazon;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ExternalTools {

	/**
	 * Intent extra key under which feedbackPress and rateMe pass the prompt name to RateActivity;
	 * it is public, static and not final, so any code can reassign it before those launches.
	 */
	static public String EXTRA_MESSAGE = "rating";
	private NeActivity neActivity;
	/**
	 * Set to true by logEvents for each code it recognises and cleared by
	 * onPlacementContentClosed; in the shown code it is otherwise only read into log lines.
	 */
	private boolean bPlacementStarting= false;

	private final String TAG = "ExternalTools";


	/**
	 * FIFO of reporting calls deferred while placement content is open; entries are appended at
	 * the tail and taken from index 0, and each carries the method name and its arguments in call
	 * order.
	 */
	private Vector<PlacementEvent> placementEvents = new Vector<PlacementEvent>();

	/**
	 * Names of the deferrable reporting methods; each constant's typeValue equals its own name,
	 * which is the string stored in PlacementEvent.funcName, so the replay switch can recover the
	 * target method.
	 */
	public enum RequestType {
		logCustomEvent("logCustomEvent"), achievReg("achievReg"), registerGamePlay("registerGamePlay"),
		logEvents("logEvents"), logMinigame("logMinigame"), logHo("logHo");

		private String typeValue;
		RequestType(String type) {
			typeValue = type;
		}

		public String getTypeValue() {
			return typeValue;
		}

		/**
		 * Linear search over all constants comparing typeValue; a string matching no constant,
		 * e.g. "logFoo", ends in a RuntimeException rather than null. Every name queued in this
		 * class matches a constant.
		 */
		public static RequestType getType(String pType) {
			for (RequestType type : RequestType.values()) {
				if (type.getTypeValue().equals(pType)) {
					return type;
				}
			}
			throw new RuntimeException("unknown type");
		}
	}

	public ExternalTools(NeActivity activity){
		neActivity = activity;
	}

	//#### external tools
	public void onPlacementContentClosed() {
		// Replays at most one deferred call per close: the head of placementEvents is removed here
		// and its method is invoked on the UI thread with the stored arguments cast back to their
		// types. With three queued events, three closes are needed to drain them. If placement
		// content is open again when the replayed method runs, that method queues itself again at
		// the tail.
		Log.i(TAG, "onPlacementContentClosed");
		bPlacementStarting= false;
		if (!placementEvents.isEmpty()) {
			final PlacementEvent plEv = placementEvents.elementAt(0);
			placementEvents.remove(0);
			if (plEv != null) {
				Log.i(TAG, "onPlacementContentClosed plEv.funcName = " + plEv.funcName);
				neActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "onPlacementContentClosed::runOnUiThread plEv.funcName = " + plEv.funcName);
						// Arguments come back in the order the queuing call stored them; int
						// values were boxed to Integer when passed as Object, so the Integer casts
						// below match.
						RequestType request = RequestType.getType(plEv.funcName);
						switch(request) {
							case logCustomEvent:
								logCustomEvent((String)plEv.get(0), (Integer)plEv.get(1),(Integer)plEv.get(2),(String)plEv.get(3),(String)plEv.get(4),(String)plEv.get(5),(String)plEv.get(6));
								break;
							case achievReg:
								achievReg((String)plEv.get(0));
								break;
							case registerGamePlay:
								registerGamePlay();
								break;
							case logEvents:
								logEvents((Integer)plEv.get(0));
								break;
							case logMinigame:
								logMinigame((Integer)plEv.get(0),(String)plEv.get(1));
								break;
							case logHo:
								logHo((Integer)plEv.get(0),(String)plEv.get(1));
								break;
						}
					}
				});// runOnUiThread
			}
		}
	}

	public void openURL(String sURL) {
		Log.d(TAG, "sURL = " + sURL);
		bfgManager.sharedInstance().showWebBrowser(sURL);
	}

	public void showPrivacy() {
		Log.d(TAG, "showPrivacy");
		bfgManager.sharedInstance().showPrivacy();
	}
	public void showTerms() {
		Log.d(TAG, "showTerms");
		bfgManager.sharedInstance().showTerms();
	}

	public void showSupport() {
		Log.d(TAG, "showSupport");
		bfgManager.sharedInstance().showSupport();
	}

	public void logCustomEvent(String name, Integer value, Integer level, String details1, String details2, String details3, String data) {
		Log.d(TAG,"logCustomEvent name = " + name + "; value = " + value + "; level = " + level);
		Log.d(TAG,"logCustomEvent details1 = " + details1 + "; details2 = " + details2 + "; data = " + data);
		Log.d(TAG,"logCustomEvent PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// While placement content is open, the call is stored with all seven arguments and nothing
		// is reported now; onPlacementContentClosed later calls this method again with the same
		// values.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("logCustomEvent", name, value, level, details1, details2, details3, data)); return; }
		// details3 is reported only when it differs from details2: details2 "A" with details3 "A"
		// sends null as the third detail, while "A" with "B" sends "B".
		String detailstemp = null;
		if (!details2.equals(details3)) {
			detailstemp = details3;
		}

		// The data string is read as JSON into the key-value map that goes out with the event.
		Hashtable<String, Object> map = bfgSettings.readFromJSON(data, null);

		Log.d(TAG, "name - " + name);
		Log.d(TAG, "value - " + value);
		Log.d(TAG, "level - " + level);
		Log.d(TAG, "details1 - " + details1);
		Log.d(TAG, "details2 - " + details2);
		Log.d(TAG, "detailstemp - " + detailstemp);
		Log.d(TAG, "data - " + data);
		Log.d(TAG, "map - " + map);

		bfgGameReporting.sharedInstance().logCustomEvent(name, value, level, details1, details2, detailstemp, map);
	}

	public void achievReg(String sId) {
		Log.d(TAG, "achievReg sId = " + sId+ "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Same deferral rule as logCustomEvent: while content is open only the achievement id is
		// queued, and it is reported on a later close.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("achievReg", sId)); return; }
		bfgGameReporting.sharedInstance().logAchievementEarned(sId);
	}

	public void iSplashPress() {
		Log.d(TAG, "iSplashPress PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Unlike the reporting calls, this is not deferred while placement content is open; the
		// flags are only logged.
		bfgSplash.displayNewsletter(neActivity);
	}

	public boolean isiSplashSubscr() {
		return bfgSplash.getNewsletterSent();
	}

	public boolean canShowTellAFriend() {
		return true;
	}

	public void tellFriendPress() {
	}

	public void moreGamesPress() {
		Log.d(TAG, "moreGamesPress");
		// The more-games screen opens only when the connection check returns true; otherwise the
		// press does nothing beyond the log line.
		if(bfgManager.sharedInstance().checkForInternetConnection(true)) {
			bfgManager.sharedInstance().showMoreGames();
		}
	}

	public void ratePress() {
		Log.d(TAG, "ratePress");
		bfgRating.sharedInstance().mainMenuRateApp();
	}

	public void feedbackPress() {
		Log.d(TAG, "feedbackPress");
		// The rating screen is skipped without a connection, and once the "rating_happened"
		// setting is true.
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.NotReachable) {
			Log.d(TAG, "Not launching ratings: No internet.");
		} else if (bfgSettings.getBoolean("rating_happened", false)) {
			Log.d(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
		} else {
			// The launch waits 100 ms on a worker thread, so the calling thread is not held, then
			// moves to the UI thread to start RateActivity. An interrupt during the sleep skips
			// the launch and only prints the stack trace.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						sleep(100);
						neActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(neActivity, RateActivity.class);
								// The EXTRA_MESSAGE value tells RateActivity which prompt to show.
								intent.putExtra(EXTRA_MESSAGE, "mainMenuGiveFeedback");
								neActivity.startActivity(intent);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	public boolean isRatedFunc() {
		// Rated means the rate button may no longer be shown.
		return !bfgRating.sharedInstance().canShowMainMenuRateButton();
	}

	public void rateMe() {
		Log.d(TAG, "rateMe");
		// Same reachability and "rating_happened" checks and the same delayed launch as
		// feedbackPress; only the prompt name put under EXTRA_MESSAGE differs.
		if (bfgReachability.reachabilityForInternetConnection().currentReachabilityStatus() == bfgReachability.NotReachable) {
			Log.d(TAG, "Not launching ratings: No internet.");
		} else if (bfgSettings.getBoolean("rating_happened", false)){
			Log.d(TAG, "Not launching ratings: user has already actioned on ratings prompt.");
		} else {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						sleep(100);
						neActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(neActivity, RateActivity.class);
								intent.putExtra(EXTRA_MESSAGE, "userDidSignificantEvent");
								neActivity.startActivity(intent);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
	}

	public boolean isFullBought() {
		// True when the buy-wall product is held through PurchaseController or through
		// DebugPurchase, so a debug purchase alone makes this return true.
		return PurchaseController.getInstance().isBuyWallPurchased() || isTestBought();
	}

	public boolean isTestBought() {
		return DebugPurchase.getInstance().isBought();
	}

	public void requestPurchaseStateUpdate() {
		// With a debug purchase held, the store is not queried; DebugPurchase restores the
		// buy-wall SKU locally instead.
		if(!isTestBought()) {
			PurchaseController.getInstance().requestPurchaseStateUpdate();
		} else {
			DebugPurchase.getInstance().restore(PurchaseController.getInstance().getBuyWallSku());
		}
	}

	public void buyPress() {
		Log.d(TAG,"buyPress");
		// Runs the whole flow on the parent view controller's UI thread, where the dialogs below
		// are shown.
		bfgManager.getParentViewController().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
					String sId = PurchaseController.getInstance().getBuyWallSku();
					Log.d(TAG, "buyPress sId = " + sId);
					// When the purchase can start, buy takes over and the wait indicator is not
					// hidden here. Each failure branch below chooses a message and then reaches
					// Callback.fullHideWait.
					if (bfgPurchase.sharedInstance().canStartPurchase(sId)) {
						PurchaseController.getInstance().buy(sId);
					} else {
						Log.e(TAG, "canStartPurchase is failed");
						// For bfgPurchaseAmazon the message depends on state. An empty current
						// user gives the not-logged-in text. An active purchase for this SKU, or a
						// non-empty verification queue, gives the processing text. Otherwise the
						// controller's generic failure dialog is shown.
						if (bfgPurchase.sharedInstance() instanceof bfgPurchaseAmazon) {
							Log.e(TAG, "canStartPurchase is failed for amazon");
							bfgPurchaseAmazon amazonPurchase = ((bfgPurchaseAmazon) bfgPurchase.sharedInstance());
							String sUser = amazonPurchase.getCurrentUser();
							Log.e(TAG, "canStartPurchase is failed for amazon sUser = " + sUser);
							if (sUser.isEmpty()) {
								AlertDialogBuilder.operationFailedDialog(neActivity,
										Callback.getStringById("str_inapp_purchase"),
										Callback.getStringById("str_no_logged_in_amazon"),
										Callback.getStringById("common_cancel"));
							} else {
								if (amazonPurchase.isPurchaseActive(sId)) {
									AlertDialogBuilder.operationFailedDialog(neActivity,
											Callback.getStringById("str_inapp_purchase"),
											Callback.getStringById("str_purchase_is_processing"),
											Callback.getStringById("common_cancel"));
								} else {
									amazonPurchase.productInformation(sId);
									if (bfgAmazonVerification.sharedInstance().isVerificationQueueEmpty()) {
										PurchaseController.getInstance().purchaseFailedDialog();
									} else {
										AlertDialogBuilder.operationFailedDialog(neActivity,
												Callback.getStringById("str_inapp_purchase"),
												Callback.getStringById("str_purchase_is_processing"),
												Callback.getStringById("common_cancel"));
									}
								}
							}
						} else if (bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle) {
							Log.e(TAG, "canStartPurchase is failed for google");
							// For bfgPurchaseGoogle, a null product lookup for the SKU gives the
							// purchase-error text. With product data, the verification queue
							// decides: empty gives the generic failure dialog, and non-empty gives
							// the processing text.
							bfgPurchaseGoogle googlePurchase = ((bfgPurchaseGoogle)bfgPurchase.sharedInstance());
							Hashtable<String, Object> h = googlePurchase.productInformation(sId);
							if (h == null) {
								AlertDialogBuilder.operationFailedDialog(neActivity,
										Callback.getStringById("str_inapp_purchase"),
										Callback.getStringById("str_purchase_error"),
										Callback.getStringById("common_cancel"));
							}
							else {
								if (bfgGoogleVerification.sharedInstance().isVerificationQueueEmpty()) {
									PurchaseController.getInstance().purchaseFailedDialog();
								} else {
									AlertDialogBuilder.operationFailedDialog(neActivity,
											Callback.getStringById("str_inapp_purchase"),
											Callback.getStringById("str_purchase_is_processing"),
											Callback.getStringById("common_cancel"));
								}
							}
						} else {
							// Any other purchase backend gets the generic failure dialog.
							PurchaseController.getInstance().purchaseFailedDialog();
						}
						Callback.fullHideWait();
					}
				} else {
					// Without a connection no purchase is tried; the user sees the no-internet
					// dialog and the wait indicator is hidden.
					Log.d(TAG, "buyPress no internet");
					AlertDialogBuilder.operationFailedDialog(neActivity,
							Callback.getStringById("str_inapp_purchase"),
							Callback.getStringById("str_no_internet_connection"),
							Callback.getStringById("common_cancel"));
					Callback.fullHideWait();
				}
			}
		});
	}

	public void testBuyPress() {
		// Goes to DebugPurchase instead of the store, using the same buy-wall SKU that buyPress
		// uses.
		DebugPurchase.getInstance().buy(neActivity, PurchaseController.getInstance().getBuyWallSku());
	}

	public void restorePurchase() {
		Log.d(TAG, "restorePurchase");
		// Without a connection the restore is skipped and the wait indicator is hidden, the same
		// as the failure paths in buyPress.
		if (bfgManager.sharedInstance().checkForInternetConnection(true)) {
			PurchaseController.getInstance().restorePurchase();
		} else {
			Log.e(TAG, "no internet");
			Callback.fullHideWait();
		}
	}

	public void registerGamePlay() {
		Log.d(TAG, "registerGamePlay PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Queued with no arguments, so the replay calls it with none.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("registerGamePlay")); return; }
		bfgGameReporting.sharedInstance().logGameCompleted();
	}

	public void firstLaunch() {
	}

	public void logEvents(int iEvent) {
		Log.d(TAG, "logEvents iEvent = " + iEvent+ "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Codes 0 to 4 and 9 to 11 each send one reporting call and set bPlacementStarting; 206
		// only sets the flag; any other code, e.g. 8, does nothing. While content is open the code
		// is queued, boxed as an Integer.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("logEvents", iEvent)); return; }
		switch(iEvent) {
			case 0: {
				bfgGameReporting.sharedInstance().logRateMainMenuCanceled();
				bPlacementStarting = true;
			}
			break;
			case 1: {
				bfgGameReporting.sharedInstance().logPurchasePayWallShown("paywall");
				bPlacementStarting = true;
			}
			break;
			case 2: {
				bfgGameReporting.sharedInstance().logMainMenuShown();
				bPlacementStarting = true;
			}
			break;
			case 3: {
				bfgGameReporting.sharedInstance().logOptionsShown();
				bPlacementStarting = true;
			}
			break;
			case 4: {
				bfgGameReporting.sharedInstance().logPurchaseMainMenuShown();
				bPlacementStarting = true;
			}
			break;
			case 10: {
				bfgGameReporting.sharedInstance().logPurchaseMainMenuClosed();
				bPlacementStarting = true;
			}
			break;
			case 11: {
				bfgGameReporting.sharedInstance().logPurchasePayWallClosed("paywall");
				bPlacementStarting = true;
			}
			break;
			case 9: {
				bfgGameReporting.sharedInstance().logGameHintRequested();
				bPlacementStarting = true;
			}
			break;
			case 206: {
				bPlacementStarting = true;
			}
			break;
		}
	}

	public void logMinigame(int iEvent, String sID) {
		Log.d(TAG, "logMinigame iEvent = " + iEvent + "; sID = " + sID + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Codes 5, 6 and 7 report start, finish and skip of the minigame named by sID. Other codes
		// are ignored, yet they are still queued if content is open.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("logMinigame", iEvent, sID)); return; }
		switch(iEvent) {
			case 5: {
				bfgGameReporting.sharedInstance().logMiniGameStart(sID);
			}
			break;
			case 6: {
				bfgGameReporting.sharedInstance().logMiniGameFinished(sID);
			}
			break;
			case 7: {
				bfgGameReporting.sharedInstance().logMiniGameSkipped(sID);
			}
			break;
		}
	}

	public void logHo(int iEvent, String sID) {
		Log.d(TAG, "logHo iEvent = " + iEvent + "; sID = " + sID + "; PlacementController.isPlacementContentOpened = " + PlacementController.isPlacementContentOpened + "; bPlacementStarting = " + bPlacementStarting);
		// Only 12 (level start) and 13 (level finished) are reported for the level sID; other
		// codes do nothing once replayed.
		if (PlacementController.isPlacementContentOpened) { placementEvents.add(new PlacementEvent("logHo", iEvent, sID)); return; }
		switch(iEvent) {
			case 12: {
				bfgGameReporting.sharedInstance().logLevelStart(sID);
			}
			break;
			case 13: {
				bfgGameReporting.sharedInstance().logLevelFinished(sID);
			}
			break;
		}
	}

	public void enableMultitouch(boolean bVal) {
	}

	public boolean isGameFinderInstalled() {
		return false;
	}

	public void installGameFinder() {
		// The "app_store" setting picks the store link and defaults to "google". Only "amazon", in
		// any letter case, selects the amzn scheme; any other value selects the market scheme.
		String appStore = bfgSettings.getString("app_store", "google");
		Intent installGameFinder = new Intent();
		installGameFinder.setAction(Intent.ACTION_VIEW);
		if (appStore.equalsIgnoreCase("amazon")) {
			installGameFinder.setData(Uri.parse("amzn://apps/android?p=" + "com.telvator.gamesappAndroidAmazonFree"));
		} else {
			installGameFinder.setData(Uri.parse("market://details?id=" + "com.telvator.gamesappAndroidGoogleFree"));
		}
		// startActivity is called only when an installed app handles the link, so a device without
		// that store app gets no launch and no exception.
		if (installGameFinder.resolveActivity(neActivity.getPackageManager()) != null) {
			neActivity.startActivity(installGameFinder);
		}
	}

	public String getLang() {
		String locale = "en";
		Locale[] locals = Locale.getAvailableLocales();
		// Returns the default locale's language code, such as "de"; "en" is kept only when the
		// platform reports no available locales.
		if( locals.length > 0){
			locale = Locale.getDefault().getLanguage();
		}
		return locale;
	}

	public boolean internetConnection() {
		return bfgManager.sharedInstance().checkForInternetConnection(false);
	}

	public boolean isGameAppInstalled() {
		return false;
	}

	public void installGameApp() {
		if(bfgManager.sharedInstance().checkForInternetConnection(true)) {
		}
	}

	public void launchGameApp() {
		String lang = getLang();
	}

	public void launchGameAppMoreGames() {
		if (bfgManager.sharedInstance().checkForInternetConnection(true)) {
		}
	}

	public void AndroidSaveToPhotos(String sID, byte[] data) throws IOException
	{
		Log.d(TAG,"androidSaveToPhotos sID = " + sID);
		// The file name is the part of sID after the last '/'. When sID has no '/', lastIndexOf
		// gives -1 and substring(0) keeps the whole string.
		int num = sID.lastIndexOf('/');
		String fileName = sID.substring(num + 1);

		String folderToSave = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).getAbsolutePath();

		int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", "app_name");
		String appName = bfgManager.getBaseContext().getResources().getString(stringID);
		// Example: sID "shots/pic01" with app_name "Game" gives Game_pic01.jpg in the public
		// Pictures directory. FileOutputStream overwrites any existing file of that name.
		fileName = appName + "_" + fileName;
		File file = new File (folderToSave, fileName + ".jpg");

		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);

			BitmapFactory.Options options = new BitmapFactory.Options();
			ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
			// decodeStream returns null for undecodable bytes. The compress call then throws, the
			// catch block below only logs it, and the finally block closes the file.
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

			// Re-encodes the decoded image as JPEG at quality 85, whatever format the input bytes
			// had.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();

			// Sent only after the stream is closed, so the media scanner indexes the finished file
			// and gallery apps can list it.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			neActivity.sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			// Exceptions inside the try are only logged, falling back to a fixed text when the
			// exception has no message; the method then returns normally.
			String s = e.getMessage() == null ? "AndroidSaveToPhotos failed!" : e.getMessage();
			Log.d(TAG,"AndroidSaveToPhotos error = " + s);
		} finally {
			try {
				// This second close covers the paths where an exception skipped the close inside
				// the try; an IOException here is ignored.
				if (fOut != null) fOut.close();
			} catch (IOException e) {
			}
		}
	}

	public void AndroidSaveToMusics(String sID, byte[] data) throws IOException
	{
		Log.d(TAG, "AndroidSaveToMusics sID = " + sID);
		int num = sID.lastIndexOf('/');
		// Same naming rule as AndroidSaveToPhotos, but the bytes are written unchanged under an
		// .mp3 extension. For example, "audio/theme" becomes <app_name>_theme.mp3 in the public
		// Music directory.
		String fileName = sID.substring(num + 1);

		String folderToSave = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_MUSIC).getAbsolutePath();

		int stringID = bfgUtils.getResourceId(bfgManager.getBaseContext(), "string", "app_name");
		String appName = bfgManager.getBaseContext().getResources().getString(stringID);
		fileName = appName + "_" + fileName;
		File file = new File (folderToSave, fileName + ".mp3");

		OutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(file);
			Log.d(TAG, "AndroidSaveToMusics data.length = " + data.length);
			fOut.write(data);

			fOut.flush();
			fOut.close();

			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			neActivity.sendBroadcast(mediaScanIntent);
		}
		catch (Exception e)
		{
			String s = e.getMessage() == null ? "AndroidSaveToMusics failed!" : e.getMessage();
			Log.d(TAG, "AndroidSaveToMusics error = " + s);
		}
		finally
		{
			try
			{
				if (fOut != null) fOut.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Deferred call record: the target method name plus its arguments in call order, stored
	 * untyped. The constructors take zero to seven arguments, enough for the widest caller,
	 * logCustomEvent.
	 */
	private class PlacementEvent {
		private String funcName;
		private ArrayList<Object> args = new ArrayList<Object>();

		public PlacementEvent(String name) {
			funcName = name;
		}
		public PlacementEvent(String name, Object arg1) {
			funcName = name;
			args.add(arg1);
		}
		public PlacementEvent(String name, Object arg1, Object arg2) {
			funcName = name;

			args.add(arg1);
			args.add(arg2);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
			args.add(arg6);
		}
		public PlacementEvent(String name, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
			funcName = name;
			args.add(arg1);
			args.add(arg2);
			args.add(arg3);
			args.add(arg4);
			args.add(arg5);
			args.add(arg6);
			args.add(arg7);
		}

		/**
		 * Returns the argument at the position it had in the constructor call; an index past the
		 * stored count throws IndexOutOfBoundsException from ArrayList.
		 */
		public Object get(int index) {
			return args.get(index);
		}
	}


} // class
