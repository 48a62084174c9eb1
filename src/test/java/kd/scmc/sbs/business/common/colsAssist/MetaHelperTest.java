/*
 * Drives column-picker helpers built on MetaHelper through HostRunner scripts and checks the text
 * transcript each script returns. The first test sends eight invoke steps in one run and then
 * searches the transcript for serialized tree nodes, for returned values after "= " and for
 * failures after "error: ". Every check uses contains, so step order matters only where outputs
 * could be confused. The second test builds a MetaHelper tree in this JVM and inspects its
 * TreeNode children directly.
 */
package kd.scmc.sbs.business.common.colsAssist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.stub.runner.HostRunner;

class MetaHelperTest {
    /**
     * Opening of every step object: the invoke target plus a trailing comma, so each step only
     * appends its method and args and closes the brace.
     */
    private static final String CALLER = "{'invoke':'kd.bos.stub.caller.ColumnPickerCaller',";

    @Test
    void helpersServeAnotherModulesColumnPicker() {
        // Steps in order: a field tree of the sales order, chosenColumns with a JSON array and
        // then with a bare word, f7Filters with and without its two lists, fieldNames on known and
        // unknown paths, and newIds twice.
        String out = HostRunner.run("{'steps':[" + CALLER + "'method':'fieldTree','args':['sm_salorder']},"
                + CALLER + "'method':'chosenColumns','args':['[\"billno\",\"billentry.material.number\"]']},"
                + CALLER + "'method':'chosenColumns','args':['billno']},"
                + CALLER + "'method':'f7Filters','args':['msplan_planmodel',['A','B'],['name','modeltype']]},"
                + CALLER + "'method':'f7Filters','args':['msplan_planmodel',null,null]},"
                + CALLER + "'method':'fieldNames','args':['sm_salorder',['billno','org.number','billentry.material','org.nosuch']]},"
                + CALLER + "'method':'newIds','args':['t_sm_salorder',0,150]},"
                + CALLER + "'method':'newIds','args':['t_sm_salorder',2,3]}]}");
        // head fields under the root "0", a basedata field with its name and number, entry fields under the entry node
        assertTrue(out.contains("{\"id\":\"billno\",\"isOpened\":false,\"parentid\":\"0\",\"text\":\"单据编号\"}"), out);
        // A basedata field gets name and number children whose ids extend the parent id after a
        // dot, so org leads to org.name and org.number.
        assertTrue(out.contains("{\"children\":[{\"id\":\"org.name\",\"isOpened\":false,\"parentid\":\"org\",\"text\":\"name\"},"
                + "{\"id\":\"org.number\",\"isOpened\":false,\"parentid\":\"org\",\"text\":\"number\"}],"
                + "\"id\":\"org\",\"isOpened\":false,\"parentid\":\"0\",\"text\":\"销售组织\"}"), out);
        // Entry fields nest the same way one level deeper: billentry.material sits under
        // billentry, and its number child sits under billentry.material.
        assertTrue(out.contains("{\"id\":\"billentry.material.number\",\"isOpened\":false,\"parentid\":\"billentry.material\",\"text\":\"number\"}],"
                + "\"id\":\"billentry.material\",\"isOpened\":false,\"parentid\":\"billentry\",\"text\":\"物料编码\"}"), out);
        // The entry node is expected open, while the head fields above are closed.
        assertTrue(out.contains("\"id\":\"billentry\",\"isOpened\":true,\"parentid\":\"0\",\"text\":\"物料明细\"}"), out);
        assertTrue(out.contains("= [\"billno\",\"billentry.material.number\"]\n"), out);
        // A bare billno is not a JSON array, so the call fails with a parse-failure business
        // exception that quotes the argument.
        assertTrue(out.contains("error: KDBizException: 返回的数据解析失败：") && out.contains("。参数：billno。"), out);
        // With lists given, the type list adds an in clause and the field list extends the select
        // after id and number.
        assertTrue(out.contains("= [status = C and (enable = 1), enable = 1, modeltype in [A, B]] select id,number,name,modeltype\n"), out);
        // With null lists the third clause becomes the always-false 1 = 2, and the select keeps
        // only id and number.
        assertTrue(out.contains("= [status = C and (enable = 1), enable = 1, 1 = 2] select id,number\n"), out);
        // Captions are joined along the path with dots. The unknown segment nosuch is kept as raw
        // text after its parent's caption, and the expected keys are in alphabetical order.
        assertTrue(out.contains("= {\"billentry.material\":\"物料明细.物料编码\",\"billno\":\"单据编号\",\"org.nosuch\":\"销售组织.nosuch\",\"org.number\":\"销售组织.number\"}"), out);
        assertTrue(out.contains("= 150 distinct ids\n"), out);
        // The second newIds call is expected to fail with the over-limit message on the ID count.
        assertTrue(out.contains("error: KDBizException: 获取“ID”数量已超出预定上限。"), out);
    }

    @Test
    void anEntryWithFieldsAndASubEntryIsOneBranchOfTheTree() {
        HostRunner.run("{'steps':[]}");
        TreeNode root = new MetaHelper("pom_mftorderreport").buildTree(true);
        // Collects the top-level nodes with id entryentity; the entry must not be split over
        // several branches.
        List<TreeNode> entries = root.getChildren().stream().filter(node -> "entryentity".equals(node.getId())).collect(Collectors.toList());
        assertEquals(1, entries.size(), SerializationUtils.toJsonString(root));
        // The sub-entry entryentity_lk must be a child of that same node, not a sibling at the
        // root.
        assertTrue(entries.get(0).getChildren().stream().anyMatch(node -> "entryentity_lk".equals(node.getId())));
    }
}
