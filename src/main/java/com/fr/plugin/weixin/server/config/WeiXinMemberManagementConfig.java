/*
 * Stores how members are matched to FS users, as an integer code from MatchingFSWay, plus a
 * dataset name and two column indexes used for dataset matching. The settings round-trip as
 * attributes of a single MemberManagementConfig tag. readXML falls back to the same defaults as
 * the field initialisers when an attribute is absent, so a fresh object and one read from empty
 * attributes agree: weixin-id matching, empty dataset and columns -1.
 */
package com.fr.plugin.weixin.server.config;

import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLReadable;
import com.fr.stable.xml.XMLableReader;

public class WeiXinMemberManagementConfig implements XMLReadable {

    public static final String XML_TAG = "MemberManagementConfig";

    /**
     * 选用的连接FS的方式, 默认使用微信ID
     *
     */
    private int matchingFSWay = MatchingFSWay.MATCHING_USER_BY_WEIXIN_ID.getValue();

    /**
     * 自定义的ds名称
     */
    private String dataSet = "";

    /**
     * 与ds中FSUserName列绑定情况， column 默认值为 -1.
     */
    private int dataSetFsUserNameColumn = -1;

    /**
     * 与ds中微信用户的Id进行绑定，column 默认值为 -1.
     */
    private int dataSetWeiXinUserIdColumn = -1;

    public WeiXinMemberManagementConfig() {

    }

    /**
     * The raw int is stored unchecked, so a value outside the MatchingFSWay codes is kept as is.
     */
    public WeiXinMemberManagementConfig(int matchingFSWay) {
        this.matchingFSWay = matchingFSWay;
    }

    public String getDataSet() {
        return dataSet;
    }

    public void setDataSet(String dataSet) {
        this.dataSet = dataSet;
    }

    public int getDataSetFsUserNameColumn() {
        return dataSetFsUserNameColumn;
    }

    public void setDataSetFsUserNameColumn(int dataSetFsUserNameColumn) {
        this.dataSetFsUserNameColumn = dataSetFsUserNameColumn;
    }

    public int getDataSetWeiXinUserIdColumn() {
        return dataSetWeiXinUserIdColumn;
    }

    public void setDataSetWeiXinUserIdColumn(int dataSetWeiXinUserIdColumn) {
        this.dataSetWeiXinUserIdColumn = dataSetWeiXinUserIdColumn;
    }

    public int getMatchingFSWay() {
        return matchingFSWay;
    }

    public void setMatchingFSWay(int matchingFSWay) {
        this.matchingFSWay = matchingFSWay;
    }

    @Override
    public void readXML(XMLableReader reader) {
        // Fields change only when the reader is positioned on the tag's attributes; on any other
        // read event the current values stay.
        if (reader.isAttr()) {
            setMatchingFSWay(reader.getAttrAsInt("matchingFSWay", MatchingFSWay.MATCHING_USER_BY_WEIXIN_ID.getValue()));
            setDataSet(reader.getAttrAsString("dataSet", ""));
            setDataSetFsUserNameColumn(reader.getAttrAsInt("dataSetFsUserNameColumn", -1));
            setDataSetWeiXinUserIdColumn(reader.getAttrAsInt("dataSetWeiXinUserIdColumn", -1));
        }
    }

    /**
     * Writes every field as an attribute, under the same names readXML looks up, so written output
     * reads back unchanged.
     */
    public void writeXML(XMLPrintWriter writer) {
        writer.startTAG(XML_TAG);
        writer.attr("matchingFSWay", getMatchingFSWay());
        writer.attr("dataSet", getDataSet());
        writer.attr("dataSetFsUserNameColumn", getDataSetFsUserNameColumn());
        writer.attr("dataSetWeiXinUserIdColumn", getDataSetWeiXinUserIdColumn());
        writer.end();
    }

    /**
     * The config stores getValue(), not the enum constant, so these codes are the persisted form
     * and must stay stable; here they happen to equal the ordinals 0 to 3.
     */
    public enum MatchingFSWay {
        MATCHING_USER_BY_WEIXIN_ID(0),
        MATCHING_USER_BY_WEIXIN_MOBILE(1),
        MATCHING_USER_MANUALLY(2),
        MATCHING_USER_BY_DATASET(3);

        private int matchingWay;

        MatchingFSWay(int matchingWay){
            this.matchingWay = matchingWay;
        }

        public int getValue() {
            return matchingWay;
        }
    }
}
