/*
 * Holds the site's programs in a list that starts empty. The setter stores the given list as is,
 * without copying it.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The programs of the studio's site.
 */
public class GetProgramsResponse extends BaseMindBodyResponse {

    private List<Program> programs = new ArrayList<>();

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }
}
