// Stand-in for the host platform: the outcome of save, submit or audit.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message = "";

    public boolean isSuccess() {
        return validateResult.errorSize() == 0;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        validateResult.getValidateErrors().forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addError(String error) {
        if (validateResult.getValidateErrors().isEmpty()) {
            validateResult.getValidateErrors().add(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).getAllErrorInfo().add(new OperateErrorInfo(error));
    }
}
