package compliance;

import z9.ComplianceAnnotationData;

/** The answer to a compliance annotation request. */
public interface AnnotationCallback {

    void onSuccess(ComplianceAnnotationData data);

    void onFailure(String errorMessage);
}
