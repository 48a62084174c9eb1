/*
 * Checks that the idempotent key generated for a service call depends on the service and its
 * business parameters but not on user, org or request fields. Four generate steps run in one
 * script, the key is cut out of each "= " line, and keys are compared by position, so the steps
 * must stay in this order.
 */
package kd.scmc.sbs.business.sn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.stub.runner.HostRunner;

class DefaultEcServiceIdempotentPropertiesTest {

    /**
     * Builds one generate step, prefixing the service's simple name with the mservice package and
     * pasting the parameter object in as given.
     */
    private static String generate(String service, String param) {
        return "{'invoke':'kd.scmc.sbs.business.sn.DefaultEcServiceIdempotentProperties','method':'generate',"
            + "'args':['kd.scmc.sbs.mservice." + service + "'," + param + "]}";
    }

    @Test
    void equalParametersGiveEqualKeysWhateverTheirUserOrgAndRequest() {
        String out = HostRunner.run("{'steps':["
            + generate("SerialNumberECService", "{'billtype':'im_saloutbill','billIds':[5,6],'userId':1,'orgId':100,'requestId':'r1','userName':'a'}") + ","
            + generate("SerialNumberECService", "{'billtype':'im_saloutbill','billIds':[5,6],'USERID':2,'orgid':200,'requestId':'r2'}") + ","
            + generate("SerialNumberECService", "{'billtype':'im_saloutbill','billIds':[5,7]}") + ","
            + generate("SerialNumberSupECService", "{'billtype':'im_saloutbill','billIds':[5,6]}") + "]}");
        List<String> keys = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("= ")) {
                // Keeps only the idempotentKey value from the result line.
                keys.add(line.replaceAll(".*\"idempotentKey\":\"([^\"]+)\".*", "$1"));
            }
        }
        assertEquals(4, keys.size(), out);
        // Steps 1 and 2 differ only in user, org and request fields, whose key case also differs
        // (USERID, orgid), plus an extra userName.
        assertEquals(keys.get(0), keys.get(1), out);
        // Changing one bill id changes the key, and so does changing the service in step 4.
        assertNotEquals(keys.get(0), keys.get(2), out);
        assertNotEquals(keys.get(0), keys.get(3), out);
        // Only the first key's length is checked.
        assertEquals(44, keys.get(0).length(), out);
    }
}
