/*
 * Holds one call record as its stored text columns, together with the list state the screen
 * changes while the row is shown: display name, selection flag, playback state, playback position
 * and length in seconds, and a position number. The seven record columns are set once in the
 * constructor and are only read after that. The rest start at null or 0 and change only through
 * their setters.
 */
package xyz.torrafen.scr.simplecallrecorder;

/**
 * One row of mycallrecord, plus the list state of that row: selection, playback and the adapter
 * position it was last bound at.
 */
class CallInfo {
    private String recordid;
    private String telnumber;
    private String calldate;
    private String calldirection;
    private String recfilename;
    private String comment;
    private String callstate;
    /**
     * The constructor does not set this, so it stays null until setDisplayname is called.
     */
    private String displayname;
    private int selected;       //0未选中，1选中
    private int playstate;      //0停止，1播放，2暂停
    private int curpos;         //当前播放位置，秒
    private int totallength;    //总长度，秒
    /**
     * Only stored and returned here; nothing in this class derives or checks it.
     */
    private int position;

    /**
     * The int fields are left at 0, which by their own comments means unselected, stopped, and at
     * second 0 of a 0-second length.
     */
    public CallInfo(String recordid, String telnumber, String calldate, String calldirection, String recfilename, String comment, String callstate) {
        this.recordid = recordid;
        this.telnumber = telnumber;
        this.calldate = calldate;
        this.calldirection = calldirection;
        this.recfilename = recfilename;
        this.comment = comment;
        this.callstate = callstate;
    }

    public String getRecordid() {
        return recordid;
    }

    public String getTelnumber() {
        return telnumber;
    }

    public String getCalldate() {
        return calldate;
    }

    public String getCalldirection() {
        return calldirection;
    }

    public String getRecfilename() {
        return recfilename;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Of the stored columns, only comment can change after construction, and this setter writes
     * nothing to the database itself.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCallstate() {
        return callstate;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getPlaystate() {
        return playstate;
    }

    public void setPlaystate(int playstate) {
        this.playstate = playstate;
    }

    public int getCurpos() {
        return curpos;
    }

    public void setCurpos(int curpos) {
        this.curpos = curpos;
    }

    public int getTotallength() {
        return totallength;
    }

    public void setTotallength(int totallength) {
        this.totallength = totallength;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
