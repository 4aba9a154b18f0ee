package kd.bos.form.plugin;

// Stand-in for the host platform: a plug-in of a mobile form.
public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
