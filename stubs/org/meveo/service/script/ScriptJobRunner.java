// Stand-in for the Meveo platform's job runner: runs a script as a job on the PostgreSQL database and prints its report.
// Usage: ScriptJobRunner <script class> [name=value ...]; settings: db.url, db.user, db.password, chroot.dir.
package org.meveo.service.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.meveo.commons.utils.ParamBeanFactory;
import org.meveo.service.custom.CustomTableService;

public class ScriptJobRunner {

    public static final String DB_URL = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/taxes");
    public static final String DB_USER = System.getProperty("db.user", "taxes");
    public static final String DB_PASSWORD = System.getProperty("db.password", "taxes");

    public static void main(String[] args) throws Exception {
        Map<String, Object> context = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] param = args[i].split("=", 2);
            context.put(param[0], param[1]);
        }
        run(args[0], context);
        for (String result : List.of(Script.JOB_RESULT_TO_PROCESS, Script.JOB_RESULT_NB_OK, Script.JOB_RESULT_NB_KO, Script.JOB_RESULT_REPORT)) {
            System.out.println(result + ": " + context.get(result));
        }
    }

    /** Runs the script class's execute on the context, in a transaction; the job's results are left in the context. */
    public static void run(String scriptClass, Map<String, Object> context) throws Exception {
        try (SessionFactory factory = new Configuration().setProperty("hibernate.connection.url", DB_URL)
                .setProperty("hibernate.connection.username", DB_USER)
                .setProperty("hibernate.connection.password", DB_PASSWORD).buildSessionFactory()) {
            EntityManager entityManager = factory.createEntityManager();
            Script.SERVICES.put(CustomTableService.class.getSimpleName(), new CustomTableService(entityManager));
            Script.SERVICES.put(ParamBeanFactory.class.getSimpleName(), new ParamBeanFactory());
            Script script = (Script) Class.forName(scriptClass).getDeclaredConstructor().newInstance();
            entityManager.getTransaction().begin();
            script.execute(context);
            entityManager.getTransaction().commit();
        }
    }
}
