/*
 * Holds branding, server, feature and account settings as one lazily created shared instance. The
 * first getInstance call constructs it, and the constructor reads broker-config.properties from
 * the classpath once; nothing reloads it later. Each field starts with a built-in default and is
 * overwritten from its key only when the file is found: strings are trimmed, booleans parsed and
 * comma lists split. The getters return the stored values, and isLoaded reports whether the file
 * was read without error.
 */
package com.zalronix.broker;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * BrokerConfig - Loads and provides broker-specific configuration
 * 
 * ════════════════════════════════════════════════════════════════════════
 * Reads broker-config.properties from the classpath.
 * 
 * WHEN NOT FOUND:
 *   ALL getter methods return vendor defaults (generic "BS Trader Platform",
 *   default icons, empty server, etc.).
 * 
 * ════════════════════════════════════════════════════════════════════════
 */
public class BrokerConfig {

    /**
     * Created on first use inside the synchronized getInstance, so concurrent first calls still
     * build and load only one instance.
     */
    private static BrokerConfig instance;

    /**
     * Filled only by loadConfig; the readers look keys up here, and it stays empty in a generic
     * build.
     */
    private final Properties properties;
    /**
     * Set to true only after every key has been read. It stays false when the file is absent or
     * reading throws.
     */
    private boolean loaded = false;

    // ── Identity ──
    private String brokerName = "BS Trader Platform";
    private String company = "Example Vendor";
    private String website = "https://vendor.example";
    private String supportEmail = "";
    private String supportPhone = "";

    // ── Branding ──
    private String loginLogoPath = "branding/logo-login.png";
    /**
     * These defaults are also the fallbacks passed to readString, so a key missing from the file
     * leaves the value shown here. The paths have no leading slash, which MainApp adds before
     * loading the toolbar logo as a class resource.
     */
    private String toolbarLogoPath = "branding/logo-toolbar.png";
    private String iconPath = "branding/app-icon.png";
    private String primaryColor = "#2C5282";
    private String secondaryColor = "#4A9EFF";
    private String accentColor = "#00FF88";

    // ── Server ──
    private String defaultServer = "";
    /**
     * Empty unless the file sets them, so a generic build has no preset server or update address.
     */
    private String serverUrl = "";
    private String updateServerUrl = "";

    // ── Features ──
    private boolean demoAccountEnabled = true;
    /**
     * The flag defaults here match the literals passed to readBoolean in loadConfig.
     */
    private boolean newsEnabled = true;
    private boolean signalsEnabled = false;

    // ── Account type values ──
    private List<String> demoCurrencies = new ArrayList<>();
    /**
     * The lists stay empty and the default values stay blank in a generic build, since only
     * loadConfig replaces them.
     */
    private List<String> standardCurrencies = new ArrayList<>();
    private List<String> demoLeverages = new ArrayList<>();
    private List<String> standardLeverages = new ArrayList<>();
    private String demoDefaultCurrency = "";
    private String standardDefaultCurrency = "";
    private String demoDefaultLeverage = "";
    private String standardDefaultLeverage = "";

    private BrokerConfig() {
        properties = new Properties();
        // Loading in the constructor means getInstance never hands out an instance whose values
        // are not yet settled.
        loadConfig();
    }

    /**
     * Get singleton instance of BrokerConfig
     */
    public static synchronized BrokerConfig getInstance() {
        // Lazy creation: nothing is read from the classpath until the first caller asks.
        if (instance == null) {
            instance = new BrokerConfig();
        }
        return instance;
    }

    /**
     * Load broker configuration from classpath.
     * 
     * If broker-config.properties is NOT found:
     *   → All fields keep their vendor defaults (generic platform)
     * 
     * If broker-config.properties IS found:
     *   → Properties read, private fields populated (branded build)
     */
    private void loadConfig() {
        try {
            // Looked up through the class loader, so the name is relative to the classpath root
            // and takes no leading slash.
            InputStream input = getClass().getClassLoader()
                    .getResourceAsStream("broker-config.properties");

            if (input == null) {
                // ── GENERIC BUILD (no broker-config.properties) ──
                System.err.println("⚠️ broker-config.properties not found — using vendor defaults");
                System.err.println("   The Server Selection Dialog will let the user pick a broker.");
                loaded = false;
                // Returning here skips every assignment, so all fields keep their declared
                // defaults.
                return;
            }

            // ── BRANDED BUILD (broker-config.properties found) ──
            try {
                // The finally block closes the stream whether or not load throws; a load error
                // then reaches the outer catch.
                properties.load(input);
            } finally {
                input.close();
            }

            // Identity
            brokerName = readString("broker.name", brokerName);
            company = readString("broker.company", company);
            website = readString("broker.website", website);
            supportEmail = readString("broker.support.email", supportEmail);
            supportPhone = readString("broker.support.phone", supportPhone);

            // Branding
            loginLogoPath = readString("broker.logo.login", loginLogoPath);
            toolbarLogoPath = readString("broker.logo.toolbar", toolbarLogoPath);
            iconPath = readString("broker.icon", iconPath);
            primaryColor = readString("broker.color.primary", primaryColor);
            secondaryColor = readString("broker.color.secondary", secondaryColor);
            accentColor = readString("broker.color.accent", accentColor);

            // Server
            defaultServer = readString("broker.server.default", defaultServer);
            serverUrl = readString("broker.server.url", serverUrl);
            updateServerUrl = readString("broker.update.url", updateServerUrl);

            // Features
            demoAccountEnabled = readBoolean("broker.feature.demo_account", true);
            newsEnabled = readBoolean("broker.feature.news", true);
            signalsEnabled = readBoolean("broker.feature.signals", false);

            // Account values
            demoCurrencies = parseList(readString("broker.account.currencies.demo", ""));
            standardCurrencies = parseList(readString("broker.account.currencies.standard", ""));
            demoLeverages = parseList(readString("broker.account.leverages.demo", ""));
            standardLeverages = parseList(readString("broker.account.leverages.standard", ""));
            demoDefaultCurrency = readString("broker.account.default.currency.demo", "");
            standardDefaultCurrency = readString("broker.account.default.currency.standard", "");
            demoDefaultLeverage = readString("broker.account.default.leverage.demo", "");
            standardDefaultLeverage = readString("broker.account.default.leverage.standard", "");

            // Reached only after all keys are read; the console lines below report the final name
            // and company.
            loaded = true;
            System.out.println("✅ BrokerConfig loaded successfully");
            System.out.println("   Broker:  " + brokerName);
            System.out.println("   Company: " + company);

        } catch (Exception e) {
            // Failures arise while reading the stream, before any field is assigned, so the fields
            // keep their defaults and loaded stays false.
            System.err.println("❌ Failed to load broker-config.properties: " + e.getMessage());
            loaded = false;
        }
    }

    /**
     * Parse comma-separated list into List
     */
    private List<String> parseList(String value) {
        // Splits on commas, trims each piece and drops empty ones. Order and duplicates are kept,
        // and null or blank input gives an empty list.
        List<String> list = new ArrayList<>();
        if (value != null && !value.trim().isEmpty()) {
            for (String item : value.split(",")) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    list.add(trimmed);
                }
            }
        }
        return list;
    }

    // ── Property readers returning defaults when a key is absent ──

    private String readString(String key, String defaultValue) {
        // The default also passes through the trim, so a stored value of two spaces, Alpha, two
        // spaces becomes Alpha. The empty-string branch is reached only with a null default.
        String val = properties.getProperty(key, defaultValue);
        return val != null ? val.trim() : "";
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        String val = properties.getProperty(key);
        if (val == null) return defaultValue;
        return Boolean.parseBoolean(val.trim());
    }

    // ── Public API ──

    public boolean isLoaded() { return loaded; }

    public String getBrokerName() { return brokerName; }
    public String getBrokerCompany() { return company; }
    public String getBrokerWebsite() { return website; }
    public String getSupportEmail() { return supportEmail; }
    public String getSupportPhone() { return supportPhone; }

    public String getLogoLoginPath() { return loginLogoPath; }
    public String getLogoToolbarPath() { return toolbarLogoPath; }
    public String getIconPath() { return iconPath; }
    public String getPrimaryColor() { return primaryColor; }
    public String getSecondaryColor() { return secondaryColor; }
    public String getAccentColor() { return accentColor; }

    public String getDefaultServer() { return defaultServer; }
    public String getServerUrl() { return serverUrl; }
    public String getUpdateServerUrl() { return updateServerUrl; }

    public boolean isDemoAccountEnabled() { return demoAccountEnabled; }
    public boolean isNewsEnabled() { return newsEnabled; }
    public boolean isSignalsEnabled() { return signalsEnabled; }

    /**
     * Read-only views of the stored lists: callers see the loaded entries, but any attempt to
     * modify them throws UnsupportedOperationException.
     */
    public List<String> getDemoCurrencies() { return Collections.unmodifiableList(demoCurrencies); }
    public List<String> getStandardCurrencies() { return Collections.unmodifiableList(standardCurrencies); }
    public List<String> getDemoLeverages() { return Collections.unmodifiableList(demoLeverages); }
    public List<String> getStandardLeverages() { return Collections.unmodifiableList(standardLeverages); }
    public String getDemoDefaultCurrency() { return demoDefaultCurrency; }
    public String getStandardDefaultCurrency() { return standardDefaultCurrency; }
    public String getDemoDefaultLeverage() { return demoDefaultLeverage; }
    public String getStandardDefaultLeverage() { return standardDefaultLeverage; }

    /**
     * Name and company are always present, while the website, support and phone lines appear only
     * when non-empty, and the phone line has no trailing newline. For example, with only a website
     * set the text is the name, a blank line, then the Company and Website lines.
     */
    public String getAboutText() {
        StringBuilder sb = new StringBuilder();
        sb.append(brokerName).append("\n\n");
        sb.append("Company: ").append(company).append("\n");
        if (website != null && !website.isEmpty()) {
            sb.append("Website: ").append(website).append("\n");
        }
        if (supportEmail != null && !supportEmail.isEmpty()) {
            sb.append("Support: ").append(supportEmail).append("\n");
        }
        if (supportPhone != null && !supportPhone.isEmpty()) {
            sb.append("Phone: ").append(supportPhone);
        }
        return sb.toString();
    }

    /**
     * Get primary color as CSS background style string
     */
    public String getPrimaryColorStyle() {
        // Inline JavaFX CSS built from the stored color text as is; a primary color of #112233
        // gives -fx-background-color: #112233;.
        return "-fx-background-color: " + primaryColor + ";";
    }

    /**
     * Get primary color as text style string
     */
    public String getPrimaryTextColorStyle() {
        // The same color as a text fill instead of a background, in the same inline format.
        return "-fx-text-fill: " + primaryColor + ";";
    }
}
