/*
 * A plain serializable holder for a class's text and its program, kept inside ClassData and
 * ClassSchedule and serialized with them.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * What a class is: its name, description and prerequisites (HTML) and its program.
 */
public class ClassDescription implements Serializable {

    /**
     * Keeps serialized forms readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    private String prereq;
    /**
     * Serialized along with this object, so a non-null Program must itself be serializable for
     * serialization to succeed.
     */
    private Program program;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrereq() {
        return prereq;
    }

    public void setPrereq(String prereq) {
        this.prereq = prereq;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    @Override
    public String toString() {
        // Omits description and prereq, leaving the HTML text out.
        return "ClassDescription [id=" + id + ", name=" + name + ", program=" + program + "]";
    }
}
