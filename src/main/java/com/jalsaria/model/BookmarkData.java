/*
 * Holds one site's row id, device type, address and port, credentials, dual-stream and
 * notification settings, and a firmware flag. It is Serializable so screens can pass it in
 * intents. The full constructor and the copy constructor route the notification id through its
 * setter, which turns null into an empty string.
 */
package com.jalsaria.model;

import java.io.Serializable;

/** One saved site: a row of BookmarkHelper's bookmark table, passed between screens as "serializeBookmark". */
public class BookmarkData implements Serializable {
    /**
     * Keeps the serialized form of a bookmark in an intent readable as long as this number stays
     * the same.
     */
    private static final long serialVersionUID = 1L;

    // the index is the device type: 0 DVR, 1 IP camera (9, a cloud site, is never offered)
    public static final String[] DeviceTypeNames = { "DVR", "IP Camera" };
    /**
     * Indexed by the dualStream value: 0 Off, 1 On.
     */
    public static final String[] DualStreamOptions = { "Off", "On" };

    private long rID;
    private String name;
    private int deviceType;
    private String address;
    private int port;
    private String username;
    private String password;
    private int dualStream;
    private int notification;
    /**
     * Never null: both the setter and the full constructor map null to "".
     */
    private String notificationID = "";
    /**
     * Stored as an int; isFW_Lower_870i treats any nonzero value as true.
     */
    private int fwLower870i;

    /**
     * Sets only the row id; the strings stay null and the numbers stay 0, except notificationID,
     * which starts as "".
     */
    public BookmarkData(long rowId) {
        this.rID = rowId;
    }

    public BookmarkData(long rowId, String name, int deviceType, String address, int port, String username,
            String password, int dualStream, int notification, String notificationID, int fwLower870i) {
        this.rID = rowId;
        this.name = name;
        this.deviceType = deviceType;
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
        this.dualStream = dualStream;
        this.notification = notification;
        setNotificationID(notificationID);
        this.fwLower870i = fwLower870i;
    }

    /**
     * Copies every field. Strings are immutable, so editing the copy never changes the original.
     */
    public BookmarkData(BookmarkData other) {
        this(other.rID, other.name, other.deviceType, other.address, other.port, other.username, other.password,
                other.dualStream, other.notification, other.notificationID, other.fwLower870i);
    }

    public long getRID() { return rID; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getDeviceType() { return deviceType; }
    public void setDeviceType(int deviceType) { this.deviceType = deviceType; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public int getDualStream() { return dualStream; }
    public void setDualStream(int dualStream) { this.dualStream = dualStream; }

    public int getNotification() { return notification; }
    public void setNotification(int notification) { this.notification = notification; }

    public String getNotificationID() { return notificationID; }
    public void setNotificationID(String notificationID) { this.notificationID = notificationID == null ? "" : notificationID; }

    public int getFW_Lower_870i() { return fwLower870i; }
    public boolean isFW_Lower_870i() { return fwLower870i != 0; }
    public void setFW_Lower_870i(int fwLower870i) { this.fwLower870i = fwLower870i; }
}
