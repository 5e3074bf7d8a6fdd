/*
 * Holds process-wide server settings in one eagerly created instance: a default server, an
 * optional active server that overrides it for the session, and company contact details. The
 * setters for the default and active server are synchronized and write their has-flag after the
 * fields. The active getters check that flag plus the active value, and fall back to the default
 * value when the active one is missing. All fields are volatile and getters take no lock, so each
 * read sees the latest write of that field. buildWsUrl and getAuthUrl derive endpoints from the
 * chosen URLs.
 */
package com.zalronix.chart.connection;

/**
 * Singleton – stores the server URLs extracted from the broker's installer
 * package (.bsi).
 *
 * ### Two-tier architecture
 *
 * 1. **Default Server** – set from the .bsi package.
 * 2. **Active Server** – an optional in-memory override, set when another
 * broker/server is picked. It is session only; on restart the
 * Default Server is used again.
 *
 * The "active" getters (getApiUrl, getWsUrl, …) return the Active Server
 * values while an override is set, otherwise the Default Server values.
 * "clearActiveServer" drops the override.
 */
public class ServerConfig {

    /**
     * Created when the class is initialised, so getInstance needs no locking and always returns
     * the same object.
     */
    private static final ServerConfig INSTANCE = new ServerConfig();

    public static ServerConfig getInstance() {
        return INSTANCE;
    }

    private ServerConfig() {
    }

    // ------------------------------------------------------------------
    // DEFAULT SERVER  (from .bsi)
    // ------------------------------------------------------------------
    private volatile String defaultApiUrl;
    private volatile String defaultWsUrl;
    private volatile long defaultBrokerId;
    private volatile String defaultBrokerName;
    private volatile String defaultServerName;
    /**
     * Set only by setDefaultServer and never cleared; together with hasActiveServer it drives
     * isConfigured.
     */
    private volatile boolean hasDefaultServer = false;

    // ------------------------------------------------------------------
    // ACTIVE SERVER  (session-only override)
    // ------------------------------------------------------------------
    private volatile String activeApiUrl;
    private volatile String activeWsUrl;
    private volatile long activeBrokerId;
    private volatile String activeBrokerName;
    private volatile String activeServerName;
    private volatile String activeServerType;
    private volatile String activeLogoUrl;
    /**
     * Guards every active getter. setActiveServer writes it last and clearActiveServer writes it
     * first, so getters switch over only once the active fields are written, and stop using them
     * before they are nulled.
     */
    private volatile boolean hasActiveServer = false;

    // ------------------------------------------------------------------
    // Company info
    // ------------------------------------------------------------------
    private volatile String logoUrl;
    private volatile String companyEmail;
    private volatile String companyPhone;
    private volatile String companyAddress;
    private volatile String companyWebsite;
    private volatile String companyName;

    // ------------------------------------------------------------------
    // LIFECYCLE
    // ------------------------------------------------------------------

    /**
     * Sets the default server; the server name is taken from the broker name.
     */
    public synchronized void setDefaultServer(String apiUrl, String wsUrl,
            long brokerId, String brokerName) {
        // No validation: null or empty URLs are stored as given, and getApiUrl and getWsUrl return
        // them whenever no active override applies.
        this.defaultApiUrl = apiUrl;
        this.defaultWsUrl = wsUrl;
        this.defaultBrokerId = brokerId;
        this.defaultBrokerName = brokerName;
        this.defaultServerName = brokerName;
        this.hasDefaultServer = true;

        System.out.println("═══════════════════════════════════════════════════════════");
        System.out.println("✅ ServerConfig: Default server set from .bsi package");
        System.out.println("   Broker: " + brokerName + " (ID: " + brokerId + ")");
        System.out.println("   API:    " + apiUrl);
        System.out.println("   WS:     " + wsUrl);
        System.out.println("═══════════════════════════════════════════════════════════");
    }

    /**
     * Switches to another broker/server for this session only.
     * On the next restart the default server is used again.
     */
    public synchronized void setActiveServer(String apiUrl, String wsUrl,
            long brokerId, String brokerName, String serverName,
            String serverType, String logoUrl) {
        // The default server is left untouched, so clearActiveServer returns to the values set
        // earlier.
        this.activeApiUrl = apiUrl;
        this.activeWsUrl = wsUrl;
        this.activeBrokerId = brokerId;
        this.activeBrokerName = brokerName;
        this.activeServerName = serverName;
        this.activeServerType = serverType;
        this.activeLogoUrl = logoUrl;
        this.hasActiveServer = true;

        System.out.println("═══════════════════════════════════════════════════════════");
        System.out.println("🔄 ServerConfig: Active server changed (session only)");
        System.out.println("   Broker: " + brokerName + " — " + serverName + " (" + serverType + ")");
        System.out.println("   API:    " + apiUrl);
        System.out.println("   WS:     " + wsUrl);
        System.out.println("   ⚠️ Will revert to default on restart");
        System.out.println("═══════════════════════════════════════════════════════════");
    }

    /** Drops the active server override so the default server is used. */
    public synchronized void clearActiveServer() {
        // The flag is dropped before the fields are nulled, so a concurrent getter falls back to
        // the default rather than returning a half-cleared active value.
        this.hasActiveServer = false;
        this.activeApiUrl = null;
        this.activeWsUrl = null;
        this.activeBrokerId = 0L;
        this.activeBrokerName = null;
        this.activeServerName = null;
        this.activeServerType = null;
        this.activeLogoUrl = null;

        System.out.println("🔄 ServerConfig: Active server cleared — using default");
    }

    // ------------------------------------------------------------------
    // ACTIVE SERVER GETTERS
    // ------------------------------------------------------------------

    public String getApiUrl() {
        // The volatile field is read once into a local, so the null/empty check and the returned
        // value refer to the same string. An empty active URL falls back to the default even while
        // an override is set.
        String active = activeApiUrl;
        if (hasActiveServer && active != null && !active.isEmpty()) {
            return active;
        }
        return defaultApiUrl;
    }

    /**
     * Get full auth URL for login/register/refresh.
     * Formula: getApiUrl() + "/api/auth"
     */
    public String getAuthUrl() {
        // Example: an API URL of "host/" gives "host/api/auth"; only one trailing slash is
        // removed. Returns null when neither server has an API URL.
        String api = getApiUrl();
        if (api == null)
            return null;
        if (api.endsWith("/")) {
            api = api.substring(0, api.length() - 1);
        }
        return api + "/api/auth";
    }

    public String getWsUrl() {
        String active = activeWsUrl;
        if (hasActiveServer && active != null && !active.isEmpty()) {
            return active;
        }
        return defaultWsUrl;
    }

    /**
     * Uses the brokerId argument, not getBrokerId(). The rules run in order after trimming: a
     * {brokerId} placeholder is replaced everywhere, a template ending in "/integration/ws" gets
     * "/" plus the id (id 7 gives ".../integration/ws/7"), and one ending in "/integration/ws/"
     * gets the id directly. Any other template is returned without the id.
     */
    public String buildWsUrl(long brokerId) {
        String template = getWsUrl();
        if (template == null || template.isEmpty())
            return null;

        String url = template.trim();

        if (url.contains("{brokerId}")) {
            return url.replace("{brokerId}", String.valueOf(brokerId));
        }

        if (url.endsWith("/integration/ws")) {
            return url + "/" + brokerId;
        }

        if (url.endsWith("/integration/ws/")) {
            return url + brokerId;
        }

        return url;
    }

    /**
     * An active broker id of 0 or below counts as unset, so the default id is returned even while
     * an override is set.
     */
    public long getBrokerId() {
        if (hasActiveServer && activeBrokerId > 0) {
            return activeBrokerId;
        }
        return defaultBrokerId;
    }

    public String getBrokerName() {
        if (hasActiveServer && activeBrokerName != null && !activeBrokerName.isEmpty()) {
            return activeBrokerName;
        }
        return defaultBrokerName;
    }

    /**
     * Unlike the URL getters, an empty active server name is returned; only null falls back.
     */
    public String getServerName() {
        if (hasActiveServer && activeServerName != null) {
            return activeServerName;
        }
        return defaultServerName;
    }

    /**
     * The default server carries no type, so without an active type the result is "LIVE" and
     * isDemo is false.
     */
    public String getServerType() {
        if (hasActiveServer && activeServerType != null) {
            return activeServerType;
        }
        return "LIVE";
    }

    public String getLogoUrl() {
        if (hasActiveServer && activeLogoUrl != null && !activeLogoUrl.isEmpty()) {
            return activeLogoUrl;
        }
        return logoUrl;
    }

    /**
     * True once either server has been set; after a default was set, clearActiveServer cannot make
     * it false.
     */
    public boolean isConfigured() {
        return hasDefaultServer || hasActiveServer;
    }

    public boolean isDemo() {
        return "DEMO".equalsIgnoreCase(getServerType());
    }

    /** Returns true if user has switched to a different server this session. */
    public boolean isUsingOverride() {
        return hasActiveServer;
    }

    // ------------------------------------------------------------------
    // DEFAULT SERVER GETTERS
    // ------------------------------------------------------------------

    public String getDefaultBrokerName() {
        return defaultBrokerName;
    }

    public String getDefaultApiUrl() {
        return defaultApiUrl;
    }

    // ------------------------------------------------------------------
    // Company info
    // ------------------------------------------------------------------
    public void setCompanyInfo(String logo, String companyName,
            String email, String phone, String address, String website) {
        // Not synchronized, so each field is written on its own. The logo stored here is the
        // fallback for getLogoUrl.
        this.logoUrl = logo;
        this.companyName = companyName;
        this.companyEmail = email;
        this.companyPhone = phone;
        this.companyAddress = address;
        this.companyWebsite = website;
    }

    public String getCompanyEmail() {
        return companyEmail;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public String getCompanyAddress() {
        return companyAddress;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyWebsite() {
        return companyWebsite;
    }

    @Override
    public String toString() {
        // Shows the effective API and WS URLs through the active getters, not the stored default
        // values.
        return "ServerConfig{"
                + "default='" + defaultBrokerName + "' (ID:" + defaultBrokerId + ")"
                + (hasActiveServer
                        ? ", active='" + activeBrokerName + "' (ID:" + activeBrokerId + ")"
                        : "")
                + ", api='" + getApiUrl() + "'"
                + ", ws='" + getWsUrl() + "'"
                + '}';
    }
}
