package kd.bos.form;

// Stand-in for the host platform: how a form opens.
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
