/*
 * Stand-in for com.mihaelisaev.metw.MaskedEditTextWatcherDelegate (no registry serves that
 * library): tells the mask of a phone number for a typed country code, or null.
 */
package com.mihaelisaev.metw;

public interface MaskedEditTextWatcherDelegate {
    String maskForCountryCode(String countryCode);
}
