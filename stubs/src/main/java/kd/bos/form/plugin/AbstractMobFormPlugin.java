// Stand-in for the host platform: a plug-in of a mobile form.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
