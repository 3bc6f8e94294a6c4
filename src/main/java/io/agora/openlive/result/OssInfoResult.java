package io.agora.openlive.result;

/**
 * Upload storage (OSS) settings with temporary credentials. Persisted inside UserDataCenter, so
 * the field names are stored keys.
 */
public class OssInfoResult {
    private String endpoint;
    private String bucketName;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    /**
     * Key prefix; the file name is appended to it.
     */
    private String ossPath;

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getOssPath() {
        return ossPath;
    }

    @Override
    public String toString() {
        return "OssInfoResult{" +
                "endpoint='" + endpoint + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", securityToken='" + securityToken + '\'' +
                ", ossPath='" + ossPath + '\'' +
                '}';
    }
}
