/*
 * Singleton that keeps an in-memory map of Android accounts, named by user and typed by package
 * name plus ".account". It registers them with AccountManager and the sync framework under the
 * package-name authority so SyncAdapter runs for each. reloadAccounts rebuilds the map from stored
 * accounts that have homes plus the given names, then syncAccounts adds each account, enables
 * automatic sync and schedules a 300-second periodic sync. Accounts that already exist get an
 * immediate expedited sync. unregisterAccount removes the periodic sync, the map entry and the
 * system account.
 */
package com.valvivo.geolocation.app.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.settings.DatabaseManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SyncManager {
	private Context context;
	private LinkedHashMap<String, Account> accounts;
	private static SyncManager instance = null;
	/**
	 * These static fields hold values only after the first getInstance call, since the constructor
	 * sets them.
	 */
	public static String authority;
	public static String account;
	
	private SyncManager(Context context) {
		this.context = context;
		this.authority = this.context.getPackageName();
		this.account = this.context.getPackageName() + ".account";
		this.accounts = new LinkedHashMap<String, Account>();
	}

	public static SyncManager getInstance(Context context) {
		if (instance == null) {
			instance = new SyncManager(context);
		}

		return instance;
	}
	
	private void storeAccount(String name) {
		if ((name == null) || name.isEmpty()) {
			FileLogger.log("Synchronization Manager", "INVALID ACCOUNT NAME");
			return;
		}
		
		FileLogger.log("Synchronization Manager", "STORING ACCOUNT: " + name);
		Account newAccount = new Account(name, account);
		// A repeated name replaces the earlier entry.
		this.accounts.put(name, newAccount);
	}
	
	public void registerAccount(String name) {
		storeAccount(name);
	}
	
	public void unregisterAccount(String name) {
		if ((name == null) || name.isEmpty()) {
			FileLogger.log("Synchronization Manager", "INVALID ACCOUNT NAME. CANNOT REMOVE");
			return;
		}
		
		FileLogger.log("Synchronization Manager", "REMOVING ACCOUNT " + name);
		Account acc = new Account(name, account);
		removePeriodicSync(acc);
		this.accounts.remove(name);
		AccountManager accountManager = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);
		accountManager.removeAccountExplicitly(acc);
	}
	
	public void reloadAccounts(LinkedList<String> userAccounts) {
		// Replacing the map drops accounts registered earlier that are neither stored with homes
		// nor in userAccounts.
		this.accounts = new LinkedHashMap<String, Account>();
		DatabaseManager dataStore = DatabaseManager.getInstance(this.context);
		LinkedList<String> storedAccounts = dataStore.getUserAccounts();
		
		for (int i = 0; i < storedAccounts.size(); i++) {
			String storedAccount = storedAccounts.get(i);
			
			// Only stored accounts with at least one home are kept for syncing.
			if (dataStore.getHomesForAccount(storedAccount).size() > 0) {
				FileLogger.log("Synchronization Manager", "GOT HOMES FOR ACCOUNT " + storedAccount);
				this.accounts.put(storedAccount, new Account(storedAccount, account));
			}
		}
		
		// A null list is allowed and adds no extra accounts.
		if (userAccounts != null) {
			for (int i = 0; i < userAccounts.size(); i++) {
				String storedAccount = userAccounts.get(i);
				storeAccount(storedAccount);
			}
		}
		
		syncAccounts();
	}
	
	public void syncAccounts() {
		DatabaseManager.getInstance(this.context);
		AccountManager accountManager = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);
		// This turns on automatic sync for the whole device, not just these accounts.
		ContentResolver.setMasterSyncAutomatically(true);
		LinkedList<Account> accounts = new LinkedList<Account>(this.accounts.values());
		FileLogger.log("Synchronization Manager", "Accounts: " + accounts.size());
		
		for (int i = 0; i < accounts.size(); i++) {
			Account acc = accounts.get(i);
			
			// addAccountExplicitly returns false when the account already exists or cannot be
			// added; in that case a manual, expedited sync is requested at once.
			if (accountManager.addAccountExplicitly(acc, null, null)) {
				FileLogger.log("Synchronization Manager", "ON ADD ACCOUNT: " + acc.name);
				ContentResolver.setIsSyncable(acc, this.authority, 1);
				ContentResolver.setSyncAutomatically(acc, this.authority, true);
			} else {
				Bundle settingsBundle = new Bundle();
				ContentResolver.setIsSyncable(acc, this.authority, 1);
				ContentResolver.setSyncAutomatically(acc, this.authority, true);
				settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				ContentResolver.requestSync(acc, this.authority, settingsBundle);
			}

			Bundle bundle = new Bundle();
			// Re-adding with the same account, authority and empty extras updates the existing
			// periodic sync instead of adding a second one.
			ContentResolver.addPeriodicSync(acc, this.authority, bundle, 300); // interval is in seconds
		}
	}
	
	/**
	 * A null account removes the periodic sync of every account in the map.
	 */
	public void removePeriodicSync(Account acc) {
		if (acc != null) {
			Bundle bundle = new Bundle();
			// Removal matches on extras, so this empty bundle must stay the same as the one passed
			// to addPeriodicSync.
			ContentResolver.removePeriodicSync(acc, this.authority, bundle);
			return;
		}
		
		LinkedList<Account> accounts = new LinkedList<Account>(this.accounts.values());
		
		for (int i = 0; i < accounts.size(); i++) {
			Bundle bundle = new Bundle();
			Account account = accounts.get(i);
			ContentResolver.removePeriodicSync(account, this.authority, bundle);
		}
	}
}
