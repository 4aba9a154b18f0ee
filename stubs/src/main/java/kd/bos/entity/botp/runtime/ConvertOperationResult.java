// Stand-in for the host platform: the outcome of a push: the unsaved target bills, or the fail reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> reports = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return reports.isEmpty() && !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getReports() {
        return reports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
