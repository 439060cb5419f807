/*
 * Lets a flow request hand an Upload on to its next stage without knowing which object runs it;
 * WebServiceClient implements both steps.
 */
package com.norraria.lib.web;

import com.norraria.lib.service.Upload;

/**
 * Next steps of an upload, called by the upload flow requests once the server has answered.
 */
public interface UploadRequestListener {

	void uploadDataToResumableUpload(Upload upload);

	void uploadCreateFileForUpload(Upload upload);
}
