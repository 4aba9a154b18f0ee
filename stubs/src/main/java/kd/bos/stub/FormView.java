// Stand-in for the host platform: an open form. A form is opened by id from the metadata that the
// main code ships ("plugins" created by class name; "fields" and "entries" of a new form, or the
// "entity" of a bill form loaded by the custom param pkId; "controls" for button keys). It runs the
// plug-in events, takes the user's acts and keeps a log, one line per thing it shows or changes.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opening builds a mobile show parameter from the custom params. When the form metadata names an
 * entity it loads the record given by pkId, otherwise it starts an empty record. It creates each
 * listed plug-in and points it at this view. It then logs the open line and runs registerListener,
 * preOpenForm and either afterBindData or afterCreateNewData; a cancelled preOpenForm shows its
 * message and closes the view instead. The data model writes its lines into this log and passes
 * property changes to every plug-in. Controls are made on first request and cached: combo fields
 * get a ComboEdit, fields of a non-plain kind a BasedataEdit, and other fields and listed buttons
 * a plain Control. Messages and shown forms only reach the log, while setEnable also records the
 * flag that click checks.
 */
public class FormView implements IFormView {
    private static final List<String> PLAIN = Arrays.asList("text", "combo", "decimal", "long", "int", "date");
    private final List<String> log = new ArrayList<>();
    private final FormShowParameter parameter;
    private final JsonNode meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final AbstractFormDataModel model;
    private boolean closed;

    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        customParams.forEach(parameter::setCustomParam);
        FormView view = new FormView(parameter);
        view.start();
        return view;
    }

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.meta = Host.meta(parameter.getFormId());
        String entity = meta.path("entity").asText(null);
        DynamicObject data = entity == null ? new DynamicObject(Host.type(parameter.getFormId()))
                : Host.ref(entity, Long.parseLong(String.valueOf(parameter.getCustomParams().get("pkId"))));
        model = new AbstractFormDataModel(data) {
            @Override
            protected void log(String line) {
                FormView.this.log(line);
            }

            @Override
            protected void fire(PropertyChangedArgs e) {
                plugins.forEach(p -> p.propertyChanged(e));
            }
        };
        try {
            for (JsonNode type : meta.path("plugins")) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(type.asText()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start() {
        // Values longer than 20 characters are logged by length only, so a long quotecustomparams
        // JSON appears as "(N chars)".
        log("open " + parameter.getFormId() + " " + parameter.getCustomParams().entrySet().stream()
                .map(p -> p.getKey() + "=" + (String.valueOf(p.getValue()).length() > 20 ? "(" + String.valueOf(p.getValue()).length() + " chars)" : p.getValue()))
                .collect(Collectors.joining(", ", "{", "}")));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        plugins.forEach(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            showMessage(pre.getCancelMessage());
            close();
            return;
        }
        if (meta.has("entity")) {
            plugins.forEach(p -> p.afterBindData(e));
        } else {
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
    }

    public void log(String line) {
        log.add(line);
    }

    public List<String> getLog() {
        return log;
    }

    public boolean isClosed() {
        return closed;
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    private DynamicProperty property(String field) {
        DynamicObjectType type = model.getDataEntity().getDataEntityType();
        String entry = model.entryOf(field);
        if (entry != null) {
            type = ((DynamicCollectionProperty) type.getProperties().get(entry)).getDynamicCollectionItemPropertyType();
        }
        return (DynamicProperty) type.getProperties().get(field);
    }

    // ---- the user's acts ----

    /** A click; only a control that a plug-in listens to and that is not disabled reacts. */
    public void click(String key) {
        Control control = getControl(key);
        if (closed || control == null || !control.hasClickListener() || Boolean.FALSE.equals(enabled.get(key))) {
            log("click " + key + " (no effect)");
            return;
        }
        log("click " + key);
        control.click();
    }

    /** The user taps a row of an entry. */
    public void select(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
    }

    /** The user types a value into a field (of the current row for an entry field). */
    public void type(String field, Object value) {
        model.setValue(field, value);
    }

    /** The user opens the lookup of a base data field (on the current row); returns what it lists. */
    public List<DynamicObject> lookup(String field) {
        BasedataEdit control = getControl(field);
        String entry = model.entryOf(field);
        DynamicProperty property = property(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(property.getKind());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, property, entry == null ? 0 : model.getEntryCurrentRowIndex(entry), list);
        control.beforeF7Select(e);
        if (e.isCancel()) {
            log("lookup " + field + " cancelled");
            return Collections.emptyList();
        }
        // The lookup lists the records of the field's kind that pass the filters the control's
        // listeners put on the list parameter.
        List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        List<DynamicObject> found = Host.find(property.getKind(), filters.toArray(new QFilter[0]));
        log("lookup " + field + ": " + found.stream().map(Host::show).collect(Collectors.joining(", ")));
        return found;
    }

    /** The user answers a confirm. */
    public void answer(String callBackId, MessageBoxResult result) {
        log("answer " + callBackId + " " + result);
        plugins.forEach(p -> p.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result)));
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty p = property(key);
            String kind = p == null ? null : ((DynamicProperty) p).getKind();
            boolean button = false;
            for (JsonNode c : meta.path("controls")) {
                button |= c.asText().equals(key);
            }
            if (p == null && !button) {
                return null;
            }
            control = "combo".equals(kind) ? new ComboEdit(key, this)
                    : kind != null && !PLAIN.contains(kind) ? new BasedataEdit(key, this) : new Control(key, this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    public void showMessage(String message) {
        log("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options) {
        log("message: " + message + (detail == null || detail.isEmpty() || detail.equals(message) ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String message) {
        log("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        log("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        log("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        log("confirm: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        log("confirm " + listener.getCallBackId() + ": " + message);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        log("operation result: " + result.getMessage());
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        log("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
        log("visible " + show + ": " + String.join(",", keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        log("style " + key + ": " + metadata);
    }

    @Override
    public void showForm(FormShowParameter p) {
        log("show " + p.getFormId() + (p instanceof ListShowParameter ? " " + ((ListShowParameter) p).getBillFormId() : "")
                + (p.getCaption() == null ? "" : " \"" + p.getCaption() + "\"") + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams()));
    }

    @Override
    public void close() {
        closed = true;
        log("close");
    }
}
