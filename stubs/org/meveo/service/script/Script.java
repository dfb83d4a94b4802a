// Stand-in for the Meveo platform's Script: the base of a script run as a job, with the services it looks up.
package org.meveo.service.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.meveo.admin.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Script implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String JOB_RESULT_TO_PROCESS = "RESULT_TO_PROCESS";
    public static final String JOB_RESULT_REPORT = "RESULT_REPORT";
    public static final String JOB_RESULT_NB_OK = "RESULT_NB_OK";
    public static final String JOB_RESULT_NB_KO = "RESULT_NB_KO";

    /** The platform's services, by simple class name. */
    static final Map<String, Object> SERVICES = new HashMap<>();

    protected transient Logger log = LoggerFactory.getLogger(getClass());

    public abstract void execute(Map<String, Object> context) throws BusinessException;

    public Object getServiceInterface(String serviceInterfaceName) {
        return SERVICES.get(serviceInterfaceName);
    }
}
