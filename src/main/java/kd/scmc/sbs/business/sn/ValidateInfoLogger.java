/*
 * Collects validation messages per bill and entry, ordered by row number, then flattens them into
 * one message list per bill with a row prefix. putBillEntryInfo stores messages, and
 * putEntryDisplayName registers the names used in prefixes. Names are looked up only in
 * getValidateInfo, so they can be registered before or after the messages.
 */
package kd.scmc.sbs.business.sn;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 校验信息收集器： 收集单据校验信息，按分录进行分组排序，方便以适当的格式呈现
 */
@SdkDeprecated
public class ValidateInfoLogger {

    /**
     * 校验信息： key: 单据id+分录关键字 值: 分录行明细(key为行号, value为分录行信息, 按行号递增排序)
     */
    private Map<String, Map<Integer, List<String>>> validateInfo = new HashMap<>();

    /**
     * 分录关键字对应的显示名称
     */
    private Map<String, String> entryKeyToDisplayName = new HashMap<>();

    /**
     * 添加一行分录的校验信息
     *
     * @param billId
     *            单据id
     * @param entrykey
     *            校验信息所在分录名
     * @param seq
     *            分录行号
     * @param entryValidateInfo
     *            校验信息
     */
    @SdkDeprecated
    public void putBillEntryInfo(Long billId, String entrykey, int seq, String entryValidateInfo) {
        // Blank messages are dropped, so they never create an empty bill entry in the result.
        if (StringUtils.isBlank(entryValidateInfo)) {
            return;
        }

        // Example: bill 100 with entry "billentry" gives "100.billentry". getValidateInfo splits
        // on the dot, so an entry key must not contain one.
        String indexKey = billId + "." + entrykey;

        Map<Integer, List<String>> validateInfosById = this.validateInfo.get(indexKey);
        if (validateInfosById == null) {
            // A TreeMap keeps row numbers ascending, which gives the output its line order.
            validateInfosById = new TreeMap<>();
            this.validateInfo.put(indexKey, validateInfosById);
        }

        List<String> singleEntryInfo = validateInfosById.get(seq);
        if (singleEntryInfo == null) {
            // Repeated messages for the same row are all kept, in the order they were added.
            singleEntryInfo = new LinkedList<>();
            validateInfosById.put(seq, singleEntryInfo);
        }

        singleEntryInfo.add(entryValidateInfo);
    }

    /**
     * 获取格式化后的校验信息，分录行号大于0的信息前加上"分录第n行"，否则视为单据级信息
     *
     * @return key: 单据id, value: 格式化后的校验信息
     */
    @SdkDeprecated
    public Map<Long, List<String>> getValidateInfo() {
        // A HashMap is used here, so the order of bills, and the order of different entries within
        // one bill, is not fixed; only rows within one entry are sorted.
        Map<Long, List<String>> result = new HashMap<>();
        for (Map.Entry<String, Map<Integer, List<String>>> billEntryInfo : this.validateInfo.entrySet()) {

            String[] key = billEntryInfo.getKey().split("\\.");
            Long billId = Long.valueOf(key[0]);
            String entryName = key[1];
            String displayName = this.entryKeyToDisplayName.get(entryName);
            if (displayName == null) {
                // A missing display name gives a prefix with only the row number.
                displayName = "";
            }

            Map<Integer, List<String>> lineInfos = billEntryInfo.getValue();
            List<String> message = result.get(billId);
            if (message == null) {
                message = new LinkedList<>();
                result.put(billId, message);
            }
            for (Map.Entry<Integer, List<String>> singleLineValidateInfo : lineInfos.entrySet()) {

                Integer seq = singleLineValidateInfo.getKey();
                List<String> entryValMessage = singleLineValidateInfo.getValue();
                String lineInfo = "";
                // Example: row 3 with a registered name produces that name followed by the
                // localized "第3行" before each message; row 0 or below adds no prefix.
                if (seq > 0) {// seq<=0 表示非分录行
                    lineInfo = String.format(ResManager.loadKDString("%1$s第%2$s行", "ValidateInfoLogger_0", "scmc-sbs-form"), displayName, seq);// n行
                }

                for (String lineMessage : entryValMessage) {
                    message.add(lineInfo + lineMessage);
                }
            }

        }

        return result;
    }

    /**
     * 添加分录关键字对应的显示名称
     *
     * @param entryKey
     * @param entryDisplayName
     */
    @SdkDeprecated
    public void putEntryDisplayName(String entryKey, String entryDisplayName) {
        // Registering the same key again replaces the earlier name.
        this.entryKeyToDisplayName.put(entryKey, entryDisplayName);
    }
}
