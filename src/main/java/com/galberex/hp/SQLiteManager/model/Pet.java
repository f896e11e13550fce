package com.galberex.hp.SQLiteManager.model;

import java.io.Serializable;

/**
 * greenDAO entity for a pet profile. Its id is the deviceIdentifer of the device it belongs to;
 * Serializable because a loaded pet travels inside its Device.
 */
public class Pet implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String deviceName;
    private String birthday;
    /** 0 dog, 1 cat, 2 other */
    private String species;
    private String varieties;
    /** 1 male, 0 female */
    private String gender;
    private String introduction;

    public Pet() {
    }

    public Pet(Long id) {
        this.id = id;
    }

    public Pet(Long id, String deviceName, String birthday, String species, String varieties, String gender, String introduction) {
        this.id = id;
        this.deviceName = deviceName;
        this.birthday = birthday;
        this.species = species;
        this.varieties = varieties;
        this.gender = gender;
        this.introduction = introduction;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getSpecies() {
        return species;
    }

    public void setSpecies(String species) {
        this.species = species;
    }

    public String getVarieties() {
        return varieties;
    }

    public void setVarieties(String varieties) {
        this.varieties = varieties;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
