package com.weldaza.fma.model;

/**
 * A room or piece of equipment an appointment takes.
 */
public class Resource {

    /**
     * Boxed, so it is null until set. Unlike most models here, this class is not Serializable.
     */
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
