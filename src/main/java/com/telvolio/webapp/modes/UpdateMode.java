/*
 * The Gson-filled shape of both server answers: a code, a message, a datas object with release or
 * notice fields, and an optional inject object with css and js switches, URLs and codes. Fields
 * missing from the JSON stay null, or 0 for the int fields.
 */
package com.telvolio.webapp.modes;

public class UpdateMode {
    /**
     * code is a String, so an error answer is recognised by comparing text.
     */
    public static final String ERROR_CODE = "400";

    private String code;
    private String msg;
    private Datas datas;
    private Inject inject;

    public String getCode() { return code; }
    public String getMsg() { return msg; }
    public Datas getDatas() { return datas; }
    public Inject getInject() { return inject; }

    /**
     * close and v_no are ints, which Gson reads from a JSON number or a numeric string; every
     * other field is a string.
     */
    public static class Datas {
        private String force;
        private int close;
        private String title;
        private String site;
        private String sign;
        private int v_no;
        private String path;

        public String getForce() { return force; }
        public int getClose() { return close; }
        public String getTitle() { return title; }
        public String getSite() { return site; }
        public String getSign() { return sign; }
        public int getV_no() { return v_no; }
        public String getPath() { return path; }
    }

    public static class Inject {
        private String cssopen;
        private String cssurl;
        private String cssno;
        private String jsopen;
        private String jsurl;
        private String jsno;

        public String getCssopen() { return cssopen; }
        public String getCssurl() { return cssurl; }
        public String getCssno() { return cssno; }
        public String getJsopen() { return jsopen; }
        public String getJsurl() { return jsurl; }
        public String getJsno() { return jsno; }
    }
}
