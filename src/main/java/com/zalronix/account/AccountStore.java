/*
 * Keeps a list of account entries in memory and mirrors it to accounts.json in the folder that
 * DataFolders returns. The singleton constructor reads the file once. Each addAccount or
 * removeAccount call then rewrites the whole file from the in-memory list, and getLoggedInAccounts
 * hands out a copy of that list. A read failure during loading sets a flag that stops every later
 * save, so an unreadable file is left as it is.
 */
package com.zalronix.account;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalronix.platform.DataFolders;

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
 * Account Store - Persists logged-in accounts to JSON file
 */
public class AccountStore {

    private static final String ACCOUNTS_FILE = "accounts.json";
    private static AccountStore instance;
    /**
     * Replaced wholesale by the list Gson parses. It starts empty and stays empty when the file is
     * missing or holds JSON null.
     */
    private List<AccountEntry> accounts;
    private Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set only for I/O failures while loading; once true, saveAccounts returns before writing for
     * the rest of the run. A parse error does not set it, so the next save replaces the malformed
     * file with the current list.
     */
    private boolean loadFailed = false;

    public static class AccountEntry {
        public Long accountNumber;
        public String owner;
        public String accountType;
        public String lastUpdated;

        /**
         * Stamps lastUpdated with the current time in Date.toString form; entries read from JSON
         * keep their stored text instead.
         */
        public AccountEntry(Long accountNumber, String owner, String accountType) {
            this.accountNumber = accountNumber;
            this.owner = owner;
            this.accountType = accountType;
            this.lastUpdated = new Date().toString();
        }
    }

    private AccountStore() {
        this.accounts = new ArrayList<>();
        loadAccounts();
    }

    public static AccountStore getInstance() {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    /**
     * Add an account, or refresh its timestamp if it is already stored
     */
    public void addAccount(Long accountNumber, String owner, String accountType) {
        // Check if already exists
        for (AccountEntry entry : accounts) {
            // A match refreshes only lastUpdated; the owner and accountType passed in are ignored
            // for an existing number.
            if (entry.accountNumber.equals(accountNumber)) {
                entry.lastUpdated = new Date().toString();
                saveAccounts();
                return;
            }
        }

        // Add new
        AccountEntry entry = new AccountEntry(accountNumber, owner, accountType);
        accounts.add(entry);
        saveAccounts();
        System.out.println("✅ Account added: " + accountNumber);
    }

    /**
     * Remove an account
     */
    public void removeAccount(Long accountNumber) {
        // Saves and logs even when no entry matched.
        accounts.removeIf(e -> e.accountNumber.equals(accountNumber));
        saveAccounts();
        System.out.println("🗑️ Account removed: " + accountNumber);
    }

    /**
     * Get all logged-in accounts
     */
    public List<AccountEntry> getLoggedInAccounts() {
        // Copies the list, so callers cannot add or remove stored entries. The entries themselves
        // are shared, so field changes made on them reach the store.
        return new ArrayList<>(accounts);
    }

    /**
     * Save to JSON file
     */
    private void saveAccounts() {
        if (loadFailed) {
            System.err.println("❌ Accounts file could not be read; not overwriting it");
            return;
        }
        try {
            // Writes the full list each time, pretty-printed. A failed write is logged and the
            // in-memory list is kept unchanged.
            Path path = DataFolders.getInstance().getDataFolder().resolve(ACCOUNTS_FILE);
            try (Writer writer = new FileWriter(path.toFile())) {
                gson.toJson(accounts, writer);
            }
        } catch (IOException e) {
            System.err.println("❌ Failed to save accounts: " + e.getMessage());
        }
    }

    /**
     * Load from JSON file
     */
    private void loadAccounts() {
        try {
            Path path = DataFolders.getInstance().getDataFolder().resolve(ACCOUNTS_FILE);
            if (Files.exists(path)) {
                try (Reader reader = new FileReader(path.toFile())) {
                    Type type = new TypeToken<List<AccountEntry>>() {
                    }.getType();
                    // An empty file makes fromJson return null, so the existing empty list is
                    // kept.
                    List<AccountEntry> loaded = gson.fromJson(reader, type);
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
