// Stands in for the SDK's upload helper: an image file as a multipart form part.
package com.valmelor.realsdk.http;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UploadHelper {

    public static MultipartBody.Part uploadImage(File file) {
        return MultipartBody.Part.createFormData("avatar", file.getName(),
                RequestBody.create(MediaType.parse("image/*"), file));
    }
}
