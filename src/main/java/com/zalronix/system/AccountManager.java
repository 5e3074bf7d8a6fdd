/*
 * Keeps an in-memory list of accounts that have logged in and mirrors it to a pretty-printed JSON
 * file in the folder given by DataFolderManager. The single instance reads the file when it is
 * first created. After that, each add or remove rewrites the whole file from the list. Accounts
 * are matched by account number, and callers get a copy of the list rather than the live one.
 */
package com.zalronix.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Account Manager - Simple JSON storage for logged-in accounts
 */
public class AccountManager {
    private static final String ACCOUNTS_FILE = "accounts.json";
    private static AccountManager instance;

    private List<AccountInfo> loggedInAccounts;
    private Gson gson;

    /**
     * One stored entry; Gson reads and writes these public fields by name, so renaming a field
     * changes its JSON key, and entries in an existing file would no longer fill it.
     */
    public static class AccountInfo {
        public Long accountNumber;
        public String broker;
        public String accountType;
        public String lastLogin;

        public AccountInfo(Long accountNumber, String broker, String accountType) {
            this.accountNumber = accountNumber;
            this.broker = broker;
            this.accountType = accountType;
            this.lastLogin = new Date().toString();
        }
    }

    private AccountManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.loggedInAccounts = new ArrayList<>();
        // Must run after the Gson instance and the empty list exist; if loading finds nothing
        // usable, the empty list stays.
        loadAccounts();
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * Add account to logged-in list
     */
    public void addAccount(Long accountNumber, String broker, String accountType) {
        // Update existing or add new
        for (AccountInfo info : loggedInAccounts) {
            // A known account only gets its lastLogin refreshed; the broker and accountType passed
            // in are ignored for it.
            if (info.accountNumber.equals(accountNumber)) {
                info.lastLogin = new Date().toString();
                saveAccounts();
                return;
            }
        }

        AccountInfo newAccount = new AccountInfo(accountNumber, broker, accountType);
        loggedInAccounts.add(newAccount);
        saveAccounts();
        System.out.println("✅ Account added: " + accountNumber);
    }

    /**
     * Remove account from logged-in list
     */
    public void removeAccount(Long accountNumber) {
        // Saves and logs even when no entry matched, so the file is rewritten every time.
        loggedInAccounts.removeIf(info -> info.accountNumber.equals(accountNumber));
        saveAccounts();
        System.out.println("🗑️ Account removed: " + accountNumber);
    }

    /**
     * Get all logged-in accounts
     */
    public List<AccountInfo> getLoggedInAccounts() {
        // Shallow copy: adding to or removing from the result leaves the manager's list alone, but
        // the AccountInfo objects are shared.
        return new ArrayList<>(loggedInAccounts);
    }

    /**
     * Save accounts to JSON file
     */
    private void saveAccounts() {
        try {
            Path accountsPath = DataFolderManager.getInstance().getDataFolder().resolve(ACCOUNTS_FILE);
            // FileWriter truncates the file before the whole list is written; on an IOException
            // only a message is printed, and the in-memory list keeps the change.
            try (Writer writer = new FileWriter(accountsPath.toFile())) {
                gson.toJson(loggedInAccounts, writer);
            }
        } catch (IOException e) {
            System.err.println("❌ Failed to save accounts: " + e.getMessage());
        }
    }

    /**
     * Load accounts from JSON file
     */
    private void loadAccounts() {
        try {
            Path accountsPath = DataFolderManager.getInstance().getDataFolder().resolve(ACCOUNTS_FILE);

            if (Files.exists(accountsPath)) {
                try (Reader reader = new FileReader(accountsPath.toFile())) {
                    // The TypeToken keeps the generic element type so Gson builds AccountInfo
                    // objects for the list elements.
                    Type listType = new TypeToken<List<AccountInfo>>(){}.getType();
                    List<AccountInfo> loaded = gson.fromJson(reader, listType);
                    // An empty file makes fromJson return null; then, as with a missing file or a
                    // parse error, the list stays empty.
                    if (loaded != null) {
                        loggedInAccounts = loaded;
                        System.out.println("✅ Loaded " + loggedInAccounts.size() + " accounts");
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("❌ Failed to load accounts: " + e.getMessage());
        }
    }
}
