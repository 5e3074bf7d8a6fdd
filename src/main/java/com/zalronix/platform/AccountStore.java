/*
 * Keeps a process-wide list of broker accounts and mirrors it to accounts.json in the folder
 * DataFolders provides. The single instance reads the file once in its constructor, and each add
 * or remove then rewrites the whole file from the in-memory list. A file that exists but can't be
 * read sets a flag that blocks every later save, which leaves that file as it was. A file that
 * reads but doesn't parse is ignored and later replaced.
 */
package com.zalronix.platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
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
 * Accounts
 *
 * Stores locally logged-in broker accounts.
 * Persistent storage in accounts.json.
 */
public class AccountStore {

    private static final String accountsFileName = "accounts.json";
    private static AccountStore instance;

    /**
     * One stored account, written and read by Gson through its public field names; lastUpdated is
     * Date.toString() text, set at creation or on a repeated add.
     */
    public static class Account {
        public Long accountNumber;
        public String accountName;
        public String accountType;
        public String lastUpdated;
        
        public Account(Long accountNumber, String accountName, String accountType) {
            this.accountNumber = accountNumber;
            this.accountName = accountName;
            this.accountType = accountType;
            this.lastUpdated = new Date().toString();
        }
    }

    /**
     * Replaced wholesale by the list Gson returns in load; callers only ever get copies of it.
     */
    private List<Account> accounts;
    private Gson gson;
    /**
     * Set only for I/O failures during load and never cleared, so saving stays off for the life of
     * the instance.
     */
    private boolean loadFailed = false;

    private AccountStore() {
        this.accounts = new ArrayList<>();
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        load();
    }

    public static AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    public void addAccount(Long accountNumber, String accountName, String accountType) {
        // Check if account already exists
        for (Account p : this.accounts) {
            // Matches on account number only: a repeat sign-in keeps the stored name and type and
            // refreshes just the timestamp, so no two entries share a number.
            if (p.accountNumber.equals(accountNumber)) {
                // Refresh the timestamp if account is signed in again
                p.lastUpdated = new Date().toString();
                save();
                return;
            }
        }
        // Add new account
        Account newAccount = new Account(accountNumber, accountName, accountType);
        this.accounts.add(newAccount);
        save();
        System.out.println("✅ Account added: " + accountNumber);
    }

    public void removeAccount(Long accountNumber) {
        // Saves and logs even when no entry matched.
        this.accounts.removeIf(p -> p.accountNumber.equals(accountNumber));
        save();
        System.out.println("🗑️ Account removed: " + accountNumber);
    }

    public List<Account> getLoggedInAccounts() {
        // Shallow copy: callers can reorder or drop entries freely, but the Account objects are
        // shared with the store.
        return new ArrayList<>(this.accounts);
    }

    private void save() {
        if (loadFailed) {
            System.err.println("❌ Accounts file could not be read; not overwriting it");
            return;
        }
        try {
            Path filePath = DataFolders.getInstance().getDataFolder().resolve(accountsFileName);
            try (Writer writer = new FileWriter(filePath.toFile())) {
                gson.toJson(accounts, writer);
            }
        } catch (IOException e) {
            System.err.println("❌ Failed to save accounts: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        try {
            Path filePath = DataFolders.getInstance().getDataFolder().resolve(accountsFileName);
            if (Files.exists(filePath)) {
                try (Reader reader = new FileReader(filePath.toFile())) {
                    Type accountListType = new TypeToken<List<Account>>(){}.getType();
                    List<Account> loaded = gson.fromJson(reader, accountListType);
                    // Gson returns null for an empty file, and the list then stays the empty one
                    // from the constructor.
                    if (loaded != null) {
                        this.accounts = loaded;
                        System.out.println("✅ Loaded " + accounts.size() + " accounts");
                    }
                }
            }
        } catch (IOException | JsonIOException e) {
            loadFailed = true;
            System.err.println("❌ Failed to load accounts: " + e.getMessage());
        } catch (JsonParseException e) {
            System.err.println("❌ Failed to load accounts: " + e.getMessage());
        }
    }
}
