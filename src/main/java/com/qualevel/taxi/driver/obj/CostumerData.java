/*
 * One order as the app keeps it: customer name, phone, address text, customer id, coordinates as
 * strings, and the order id. It has no setters. SQLiteHandler builds it from the orders table,
 * OrderAdapter shows it and StateManager stores it as JSON.
 */
package com.qualevel.taxi.driver.obj;

public class CostumerData {

    private String full_name;
    private String phone;
    private String location_detail;
    private String id_customers;
    private String latitude;
    private String longitude;
    private String id_orders;

    /**
     * The order id comes last here, unlike in the orders table.
     */
    public CostumerData(String full_name, String phone, String location_detail, String id_customers,
                        String latitude, String longitude, String id_orders) {
        this.full_name = full_name;
        this.phone = phone;
        this.location_detail = location_detail;
        this.id_customers = id_customers;
        this.latitude = latitude;
        this.longitude = longitude;
        this.id_orders = id_orders;
    }

    public String getFull_name() { return full_name; }

    public String getPhone() { return phone; }

    public String getLocation_detail() { return location_detail; }

    public String getId_customers() { return id_customers; }

    public String getLatitude() { return latitude; }

    public String getLongitude() { return longitude; }

    public String getId_orders() { return id_orders; }
}
