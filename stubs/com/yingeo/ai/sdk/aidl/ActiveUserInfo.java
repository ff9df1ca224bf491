// Stand-in for the Yingeo AI SDK's activation details.
package com.yingeo.ai.sdk.aidl;

public class ActiveUserInfo {
    private String shopName, contacts, contactPhone;

    public void setShopName(String shopName) { this.shopName = shopName; }
    public void setContacts(String contacts) { this.contacts = contacts; }
    public void setContactPhone(String contactPhone) { this.contactPhone = contactPhone; }

    @Override
    public String toString() {
        return shopName + " " + contacts + " " + contactPhone;
    }
}
