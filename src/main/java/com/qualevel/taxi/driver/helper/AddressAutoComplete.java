package com.qualevel.taxi.driver.helper;

/** A destination's address field; the home screen only declares one, so it holds nothing yet. */
public class AddressAutoComplete {
}
