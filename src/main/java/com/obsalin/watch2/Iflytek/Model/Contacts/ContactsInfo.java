/*
 * Holds one watch contact: id, phone, name, short number, head image URL and three role flags for
 * emergency contact, normal contact and guardian. An instance is built in one of three ways: as a
 * blank new contact, parsed from a server JSON object, or copied from another instance. getType
 * turns the three flags back into the comma-separated code string that the JSON constructor reads,
 * so a contact survives a round trip to the server. The blank constructor asks the app's contacts
 * model whether normal contacts are full, so its result depends on that model's state at the
 * moment of construction.
 */
package com.obsalin.watch2.Iflytek.Model.Contacts;

import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

import java.io.Serializable;

public class ContactsInfo implements Serializable{
    private static final long serialVersionUID = -3843344716929046978L;
    private String phone;
    private String name;
    private String shortNumber;
    private String id;
    private boolean isHaveAuthorityEmergency;   //紧急联系人
    private boolean isHaveAuthorityNormal;      //一般联系人
    private boolean isHaveAuthorityMonitor;     //监护人
    private String headImageUrl = "";    //头像uri
    /**
     * Id given to a contact that the server has not saved yet; only the no-argument constructor
     * assigns it.
     */
    public static final String CONTACTS_ID_NEW_CONTACTS = "-1";


    /**
     * New-contact defaults are empty strings with emergency and guardian off. Normal is on only if
     * isNormalContactsFull says one more normal contact still fits the limit.
     */
    public ContactsInfo() {
        super();
        setId(CONTACTS_ID_NEW_CONTACTS);
        setPhone("");
        setName("");
        setShortNumber("");
        setIsHaveAuthorityEmergency(false);

        //检查当前一般联系人是否数量已满
        if (!AppManager.getInstance().getContactsModel().isNormalContactsFull()){     //一般联系人未满

            setIsHaveAuthorityNormal(true);
        }
        else{                                                                   //一般联系人已满
            setIsHaveAuthorityNormal(false);

        }

        setIsHaveAuthorityMonitor(false);
        setHeadImageUrl("");

    }

    /**
     * The "type" string is tested by substring for each role code. For example, "1,3" turns
     * emergency and guardian on and leaves normal off. If "type" is missing, getString yields null
     * and contains throws NullPointerException.
     */
    public ContactsInfo(JSONObject json){
        super();
        setId(json.getString("id"));
        setPhone(json.getString("phone"));
        setName(json.getString("name"));
        setShortNumber(json.getString("short_num"));

        String typeString = json.getString("type");
        setIsHaveAuthorityEmergency(typeString.contains("1"));
        setIsHaveAuthorityNormal(typeString.contains("2"));
        setIsHaveAuthorityMonitor(typeString.contains("3"));

        setHeadImageUrl(json.getString("headimageurl"));
    }

    /**
     * Copies field by field. All fields are Strings or booleans, so editing the copy through its
     * setters never changes the source, which lets ContactsManager hand out editable copies.
     */
    public ContactsInfo(ContactsInfo contactsInfo){
        super();
        setId(contactsInfo.getId());
        setPhone(contactsInfo.getPhone());
        setName(contactsInfo.getName());
        setShortNumber(contactsInfo.getShortNumber());
        setIsHaveAuthorityEmergency(contactsInfo.isHaveAuthorityEmergency());
        setIsHaveAuthorityNormal(contactsInfo.isHaveAuthorityNormal());
        setIsHaveAuthorityMonitor(contactsInfo.isHaveAuthorityMonitor());

        setHeadImageUrl(contactsInfo.getHeadImageUrl());
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public boolean isHaveAuthorityEmergency() {
        return isHaveAuthorityEmergency;
    }

    public void setIsHaveAuthorityEmergency(boolean isHaveAuthorityEmergency) {
        this.isHaveAuthorityEmergency = isHaveAuthorityEmergency;
    }

    public boolean isHaveAuthorityNormal() {
        return isHaveAuthorityNormal;
    }

    public void setIsHaveAuthorityNormal(boolean isHaveAuthorityNormal) {
        this.isHaveAuthorityNormal = isHaveAuthorityNormal;
    }

    public boolean isHaveAuthorityMonitor() {
        return isHaveAuthorityMonitor;
    }

    public void setIsHaveAuthorityMonitor(boolean isHaveAuthorityMonitor) {
        this.isHaveAuthorityMonitor = isHaveAuthorityMonitor;
    }

    /**
     * Appends codes in the fixed order 1, 2, 3, with a comma only between codes that are present.
     * Emergency plus guardian gives "1,3", all three give "1,2,3", and none gives "". This is the
     * format the JSON constructor parses.
     */
    public String getType(){
        String result = "";
        if (isHaveAuthorityEmergency()){
            result = result.concat("1");
        }
        if (isHaveAuthorityNormal()){
            if(!result.equals(""))  result = result.concat(",");
            result = result.concat("2");
        }
        if (isHaveAuthorityMonitor()){
            if(!result.equals(""))  result = result.concat(",");
            result = result.concat("3");
        }
        return result;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }
}
