/*
 * Immutable holder for one discount offer: the company's id, name and image, the offer texts, and
 * the discount value and expiry date as plain strings. It also carries flags for accumulative,
 * expired, unique-code and used state, plus an optional url and code. Every field is set once in
 * the constructor and read through getters, and no value is checked or parsed here.
 */
package com.lanranex.Fragments.POIDetails.Models;

public class Discount {

    private final String companyId;
    private final String companyName;
    private final String companyImage;
    private final String title;
    private final String description;
    private final String discount;
    private final String expiryDate;
    private final boolean accumulative;
    private final boolean expired;
    private final boolean uniqueCode;
    private final String url;
    private final String code;
    private final boolean used;

    /**
     * The argument order differs from the field order. expired comes last, after used, not beside
     * expiryDate, so callers must pass the final two booleans as used then expired.
     */
    public Discount(String companyId,  String companyName,  String companyImage, String title, String description,
                    String discount, String expiryDate, boolean accumulative, boolean uniqueCode, String url,  String code, boolean used, boolean expired){
        this.companyId = companyId;
        this.companyName = companyName;
        this.companyImage = companyImage;
        this.title = title;
        this.description = description;
        this.discount = discount;
        this.expiryDate = expiryDate;
        this.accumulative = accumulative;
        this.expired = expired;
        this.uniqueCode = uniqueCode;
        this.url = url;
        this.code = code;
        this.used = used;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyImage() {
        return companyImage;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDiscount() {
        return discount;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean getAccumulative() {
        return accumulative;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean getUniqueCode() {
        return uniqueCode;
    }

    public String getUrl() {
        return url;
    }

    public String getCode() {
        return code;
    }

    public boolean getUsed() {
        return used;
    }
}
