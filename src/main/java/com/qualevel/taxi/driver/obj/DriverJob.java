/*
 * Gson fills the fields by reflection from JSON keys that match their names exactly, so renaming a
 * field breaks the mapping. There is no constructor or setter, and a key missing from the reply
 * leaves null, or 0 for id.
 */
package com.qualevel.taxi.driver.obj;

/** The driver's current order, read by Gson from checkOrder's "items". */
public class DriverJob {

    private int id;
    private String id_customers;
    private String nama_customers;
    private String telephone_customers;
    private String location_detail;
    private String latitude;
    private String longitude;
    private String status_orders;

    public int getId() { return id; }

    public String getIdCustomers() { return id_customers; }

    public String getNamaCustomers() { return nama_customers; }

    public String getTelephoneCustomers() { return telephone_customers; }

    public String getLocationDetail() { return location_detail; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public String getStatusOrders() { return status_orders; }
}
