// Stand-in for the Meveo platform's ParamBeanFactory: the provider's data folder, from the system property chroot.dir.
package org.meveo.commons.utils;

public class ParamBeanFactory {

    public String getChrootDir() {
        return System.getProperty("chroot.dir", "data");
    }
}
