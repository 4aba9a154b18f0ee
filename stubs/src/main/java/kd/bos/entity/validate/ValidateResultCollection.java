// Stand-in for the host platform: the checks of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public int errorSize() {
        return errors.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
