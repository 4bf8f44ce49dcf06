// Stand-in for the workbench host's class (the host is not served by any registry), written for this project.
package com.vividsolutions.jump.workbench.model;

public interface StandardCategoryNames {

    String WORKING = "Working";
}
