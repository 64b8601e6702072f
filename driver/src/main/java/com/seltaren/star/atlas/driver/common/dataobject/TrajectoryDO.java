/*
 * Carries one device trajectory report as a serializable bean: identity (IMEI, IMSI, cell id),
 * radio quality readings, battery figures, position, box and motion flags, visible MAC hotspots
 * and a timestamp. Every field is a String or boxed type, so any value can be null when a report
 * lacks it. The accessors only read and write the fields, and toString prints all of them in
 * declaration order.
 */
package com.seltaren.star.atlas.driver.common.dataobject;

import com.seltaren.star.atlas.driver.common.MsgRequest;

/**
 * 单站轨迹传输到协议转换模块
 */
public class TrajectoryDO extends MsgRequest {

    /**
     * Fixed identifier for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5787330470670345289L;

    /**
     * 设备ID，NB设备的IMEI号
     */
    private String imei;
    /**
     * 基站ID
     */
    private String cellid;
    /**
     * 信号强度
     */
    private Integer rssi;
    /**
     * RSRP参考信号接收功率
     */
    private Integer rsrp;
    /**
     * RSRQ参考信号接收质量
     */
    private Integer rsrq;
    /**
     * 信噪比
     */
    private Integer snr;
    /**
     * 网络信号强度的指示参数     */
    private Integer csq;
    /**
     * 电池满电电量
     */
    private Integer battery_full;
    /**
     * 电池当前电量
     */
    private Integer battery_current;
    /**     * 已使用电量     */
    private Integer battery_used;
    /**
     * 电池百分比
     */
    private Double battery_percentage;
    /**
     * 电池电压
     */
    private Double voltage;
    /**
     * 经度
     */
    private Double longitude;
    /**
     * 纬度
     */
    private Double latitude;
    /**
     * 是否开箱
     */
    private Boolean opening;
    /**
     * 时间戳
     */
    private Long timestamp;
    /**
     * 设备供应商
     */
    private String equipment_supplier;
    /**
     * 是否移动
     */
    private Boolean moving;
    /**
     * 可见的所有MAC热点
     */
    private String macs;
    /**
     * IMSI号
     */
    private String imsi;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCellid() {
        return cellid;
    }

    public void setCellid(String cellid) {
        this.cellid = cellid;
    }

    /**
     * Returns a boxed Integer that is null when unset; a caller that unboxes it to int then throws
     * NullPointerException, and the same holds for every numeric and Boolean getter here.
     */
    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public Integer getRsrp() {
        return rsrp;
    }

    public void setRsrp(Integer rsrp) {
        this.rsrp = rsrp;
    }

    public Integer getRsrq() {
        return rsrq;
    }

    public void setRsrq(Integer rsrq) {
        this.rsrq = rsrq;
    }

    public Integer getSnr() {
        return snr;
    }

    public void setSnr(Integer snr) {
        this.snr = snr;
    }

    public Integer getCsq() {
        return csq;
    }

    public void setCsq(Integer csq) {
        this.csq = csq;
    }

    /**
     * The underscore in the accessor names keeps the bean property name equal to the field name,
     * battery_full, so property-based mapping uses the same key as the field.
     */
    public Integer getBattery_full() {
        return battery_full;
    }

    public void setBattery_full(Integer battery_full) {
        this.battery_full = battery_full;
    }

    public Integer getBattery_current() {
        return battery_current;
    }

    public void setBattery_current(Integer battery_current) {
        this.battery_current = battery_current;
    }

    public Integer getBattery_used() {
        return battery_used;
    }

    public void setBattery_used(Integer battery_used) {
        this.battery_used = battery_used;
    }

    public Double getBattery_percentage() {
        return battery_percentage;
    }

    public void setBattery_percentage(Double battery_percentage) {
        this.battery_percentage = battery_percentage;
    }

    public Double getVoltage() {
        return voltage;
    }

    public void setVoltage(Double voltage) {
        this.voltage = voltage;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * A Boolean property uses the get prefix rather than is, which bean introspection still reads
     * as the property opening.
     */
    public Boolean getOpening() {
        return opening;
    }

    public void setOpening(Boolean opening) {
        this.opening = opening;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getEquipment_supplier() {
        return equipment_supplier;
    }

    public void setEquipment_supplier(String equipment_supplier) {
        this.equipment_supplier = equipment_supplier;
    }

    public Boolean getMoving() {
        return moving;
    }

    public void setMoving(Boolean moving) {
        this.moving = moving;
    }

    public String getMacs() {
        return macs;
    }

    public void setMacs(String macs) {
        this.macs = macs;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    /**
     * String fields are wrapped in single quotes and numbers and flags are not, so imei "8612"
     * with rssi -70 prints imei='8612', ... rssi=-70; a null String prints as 'null' in quotes and
     * a null number as bare null.
     */
    @Override
    public String toString() {
        return "TrajectoryDO{" +
                "imei='" + imei + '\'' +
                ", cellid='" + cellid + '\'' +
                ", rssi=" + rssi +
                ", rsrp=" + rsrp +
                ", rsrq=" + rsrq +
                ", snr=" + snr +
                ", csq=" + csq +
                ", battery_full=" + battery_full +
                ", battery_current=" + battery_current +
                ", battery_used=" + battery_used +
                ", battery_percentage=" + battery_percentage +
                ", voltage=" + voltage +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", opening=" + opening +
                ", timestamp=" + timestamp +
                ", equipment_supplier='" + equipment_supplier + '\'' +
                ", moving=" + moving +
                ", macs='" + macs + '\'' +
                ", imsi='" + imsi + '\'' +
                '}';
    }
}
