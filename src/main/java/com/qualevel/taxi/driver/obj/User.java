/*
 * Name and photo of the driver as SQLiteHandler reads them. Both are empty strings, not null, when
 * no driver is stored.
 */
package com.qualevel.taxi.driver.obj;

/** The signed-in driver. */
public class User {

    private String fullName;
    private String photo;

    public User(String fullName, String photo) {
        this.fullName = fullName;
        this.photo = photo;
    }

    public String getFullName() { return fullName; }

    public String getPhoto() { return photo; }
}
