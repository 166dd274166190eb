/*
 * Mutable bean for one user row. Every field, numeric and date ones included, is a String that
 * stays null until its setter runs, and nothing is parsed or checked. Gender and smoking use the
 * codes noted on their fields. Each getter pairs with a setter of the same name except the sign
 * start date, whose setter is spelled differently.
 */
package com.zenletro.model;

/**
 * tb_userinfo 中的用户信息
 */
public class UserInfoBean {

    private String id;  // 用户 id
    private String name;
    /**
     * Kept as text in whatever format the writer used; the create, edit and sign dates below are
     * treated the same way.
     */
    private String birthday;
    /**
     * Height and weight are strings too, so any numeric use needs a parse by the reader, and that
     * parse has to cope with null or non-numeric text.
     */
    private String height;
    private String weight;
    private String gender;  // 1 男 2 女
    private String smoke;  // 1 是 2 否
    private String emergencyName;
    private String emergencyPhone;
    private String illness;
    private String serialNumber;
    private String type;
    private String createTime;
    private String editTime;
    private String signEndDate;
    private String signStartDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSmoke() {
        return smoke;
    }

    public void setSmoke(String smoke) {
        this.smoke = smoke;
    }

    public String getEmergencyName() {
        return emergencyName;
    }

    public void setEmergencyName(String emergencyName) {
        this.emergencyName = emergencyName;
    }

    public String getEmergencyPhone() {
        return emergencyPhone;
    }

    public void setEmergencyPhone(String emergencyPhone) {
        this.emergencyPhone = emergencyPhone;
    }

    public String getIllness() {
        return illness;
    }

    public void setIllness(String illness) {
        this.illness = illness;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEditTime() {
        return editTime;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public String getSignEndDate() {
        return signEndDate;
    }

    public void setSignEndDate(String signEndDate) {
        this.signEndDate = signEndDate;
    }

    /**
     * JavaBeans introspection builds property names from method names, so it sees signStartDate as
     * read-only and signStartData as write-only; code that binds by property name reaches this
     * field only through those two names.
     */
    public String getSignStartDate() {
        return signStartDate;
    }

    // 调用方使用 setSignStartData 这个名字，与 getter 不对称
    public void setSignStartData(String signStartDate) {
        this.signStartDate = signStartDate;
    }
}
