/*
 * Points user.home at a new temporary folder, writes a truncated accounts.json into the data
 * folder, and checks that AccountStore loads it as no accounts. It then checks that the store
 * writes a file that parses again, with the newly added account first.
 */
package com.zalronix.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The navigator's logged-in accounts, kept in accounts.json across starts. */
class AccountStoreTest {

    @Test
    void aDamagedAccountsFileStillGivesAStoreThatSavesTheNextLogIn() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("bstrader-home").toString());
        // The file sits in the data folder that DataFolders resolves from the home directory.
        Path file = DataFolders.getInstance().getDataFolder().resolve("accounts.json");
        Files.writeString(file, "[{\"accountNumber\": 10001, \"accountName\""); // cut short by a crash
        AccountStore store = AccountStore.getInstance();
        assertEquals(0, store.getLoggedInAccounts().size());
        store.addAccount(10002L, "Demo Broker", "Live");
        // The saved file is parsed back as an Account array, and only the first entry's number is
        // checked.
        assertEquals(10002L, new Gson().fromJson(Files.readString(file), AccountStore.Account[].class)[0].accountNumber);
    }
}
