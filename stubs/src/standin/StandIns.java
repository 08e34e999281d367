/* Starts the Crowd and Bamboo stand-ins, with the add-on loaded into the Bamboo one. */
package standin;

import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {

    /** Settings: -Dbamboo.port (8085), -Dbamboo.context ("", the server root), -Dcrowd.port (8095), -Dstandin.data (stubs/data). */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(System.getProperty("standin.data", "stubs/data"));
        CrowdStandIn crowd = new CrowdStandIn(Integer.getInteger("crowd.port", 8095), data.resolve("crowd-idps.json"));
        BambooStandIn bamboo = new BambooStandIn(Integer.getInteger("bamboo.port", 8085), System.getProperty("bamboo.context", ""), data.resolve("users.json"));
        crowd.start();
        bamboo.start();
        System.out.println("Crowd stand-in:  " + crowd.getBaseUrl());
        System.out.println("Bamboo stand-in: " + bamboo.getBaseUrl() + "/userlogin!doDefault.action");
        bamboo.join();
    }
}
