/*
 * Holds one stored member as a numeric row id and nineteen string fields. All of them are set once
 * by the constructor and there are no setters, so an instance does not change after it is built.
 * Getters expose the nineteen strings; the row id has none.
 */
package com.solrivex.acesse.database;

/**
 * One stored member: a row of the DB table, as MemberDao writes and reads it.
 */
public class Account {

    /**
     * Set by the constructor but never read back, since no getter returns it.
     */
    private long id;
    private String memberId;
    /**
     * Passed unchanged; the ticket screens hand it, with memberId, to AuthManager.login when a
     * request gets a 401.
     */
    private String password;
    private String referrerId;
    private String presenterId;
    private String email;
    private String cellPhone;
    private String firstName;
    private String lastName;
    private String gender;
    private String dob;
    private String languageId;
    private String countryId;
    private String regDate;
    private String levelId;
    /**
     * Stored as a string, not a boolean, so callers compare text.
     */
    private String isActive;
    private String updatedBy;
    private String lastActivity;
    private String registerFrom;
    private String pinCode;

    /**
     * Arguments are assigned to fields by position. The nineteen String parameters come one after
     * another, so two swapped arguments still compile and land in the wrong fields.
     */
    public Account(long id, String memberId, String password, String referrerId, String presenterId,
                   String email, String cellPhone, String firstName, String lastName, String gender,
                   String dob, String languageId, String countryId, String regDate, String levelId,
                   String isActive, String updatedBy, String lastActivity, String registerFrom,
                   String pinCode) {
        this.id = id;
        this.memberId = memberId;
        this.password = password;
        this.referrerId = referrerId;
        this.presenterId = presenterId;
        this.email = email;
        this.cellPhone = cellPhone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.dob = dob;
        this.languageId = languageId;
        this.countryId = countryId;
        this.regDate = regDate;
        this.levelId = levelId;
        this.isActive = isActive;
        this.updatedBy = updatedBy;
        this.lastActivity = lastActivity;
        this.registerFrom = registerFrom;
        this.pinCode = pinCode;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getPassword() {
        return password;
    }

    public String getReferrerId() {
        return referrerId;
    }

    public String getPresenterId() {
        return presenterId;
    }

    public String getEmail() {
        return email;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getGender() {
        return gender;
    }

    public String getDob() {
        return dob;
    }

    public String getLanguageId() {
        return languageId;
    }

    public String getCountryId() {
        return countryId;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getLevelId() {
        return levelId;
    }

    public String getIsActive() {
        return isActive;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public String getLastActivity() {
        return lastActivity;
    }

    public String getRegisterFrom() {
        return registerFrom;
    }

    public String getPinCode() {
        return pinCode;
    }
}
