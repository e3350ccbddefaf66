/*
 * Base Application that points the Passport layer at the servers each subclass names and tears
 * down cached user data on logout. getContext casts Passport's application context to this type,
 * so it works only when the running application subclasses it. onCreate pushes both server strings
 * after the superclass has initialised, and logOut signs out through IxdevioServer before clearing
 * the cached list, activity and collection stores.
 */
package com.ixdevio.applications;

import com.ixdevio.activity.bases.IxdevioActivity;
import com.ixdevio.model.ActivityItemListsStore;
import com.ixdevio.model.IxdevioCollectionsStore;
import com.ixdevio.model.UuidListList;
import com.ixdevio.slidingmenu.MySlidingMenu;
import com.ixdevio.slidingmenu.IxdevioSlidingMenu;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.IxdevioServer;

public abstract class BaseApplication extends PassportApplication {
	public static BaseApplication getContext() {
		return (BaseApplication)PassportApplication.getContext();
	}
	
	public abstract boolean hasLoginSettingsWidget(); 
	public abstract String getServerString();
	public abstract String getPrivateIdServerString();
	
	public MySlidingMenu makeSlidingMenu(IxdevioActivity activity) {
		return new IxdevioSlidingMenu(activity);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		PassportServer.setServerString(getServerString());
		PassportServer.setPrivateIdServerString(getPrivateIdServerString());
	}
	
	public void logOut() {
		IxdevioServer rs = new IxdevioServer(this.getApplicationContext());
		rs.logOut();
		// Clearing these stores keeps the next user from seeing the previous user's lists and
		// collections.
		UuidListList.clearList();
		ActivityItemListsStore.clearInstance();
		IxdevioCollectionsStore.freeInstance();
	}	
}
