package cn.m4399.operate.account;

import cn.m4399.operate.PropertiesStore;

/**
 * Recently used usernames, stored as one comma-separated string, newest first.
 */
class AccountHistory {
    private static final String HISTORY_PREFS_NAME = "history_accounts";
    private static final String ACCOUNTS_KEY = "accounts";
    private static final int MAX_HISTORY = 5;

    /**
     * Puts the username at the front of the saved accounts, keeping at most
     * {@link #MAX_HISTORY} names.
     */
    static void saveAccount(String username) {
        PropertiesStore store = PropertiesStore.open(HISTORY_PREFS_NAME);
        String accountNames;
        // This branch runs only if the store returns null in spite of the "" default, and that
        // write is never saved.
        if ((accountNames = store.getString(ACCOUNTS_KEY, "")) == null) {
            store.put(ACCOUNTS_KEY, username);
            return;
        }

        // With an empty history, split gives [""], so a trailing "," and an empty name get
        // appended.
        String[] names = accountNames.split(",");
        StringBuilder newNames = new StringBuilder(username);
        // The new name takes one slot, leaving room for 4 older ones. For example, with 5 saved
        // names, saving a sixth keeps "new,a,b,c,d", and saving "b" from "a,b" gives "b,a".
        int max = MAX_HISTORY - 1;
        for (String name : names) {
            if (!username.equals(name) && max > 0) {
                newNames.append(",").append(name);
                max--;
            }
        }

        store.put(ACCOUNTS_KEY, newNames.toString()).save();
    }

    /**
     * Load saved accounts.
     *
     * @return The usernames of the saved accounts. The separator is ','.
     */
    static String loadAccounts() {
        return PropertiesStore.open(HISTORY_PREFS_NAME).getString(ACCOUNTS_KEY, "");
    }
}
