/*
 * Wraps the Aliyun OSS client for one bucket that is named in configuration. Almost every
 * operation goes through doSomething-style dispatch in doOperation, which builds a fresh client,
 * runs the branch whose name equals the type string and shuts the client down in finally. Listing
 * types return a List of text lines, "findObjectURL" returns a signed URL, and "getInpObject"
 * returns the object's bytes, or null if reading fails. Methods whose names end in T put the
 * configured "xcell.file.aliy.path" prefix in front of the object name. getObject builds on
 * getInpObjectT to save an object to a local file, and restoreObject talks to the client directly.
 */
package cn.ps1.xcell.service;

import cn.ps1.aolai.service.UtilsService;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.StorageClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AliOssService {
	@Autowired UtilsService utilsService;
	/**
	 * These four fields are overwritten by init on every createOssClient call, so each operation
	 * uses the configuration as it stands at that moment.
	 */
	private String ossEndpoint;
	private String accessKeyId;
	private String accessSecret;
	private String bucketName;
	private static final Logger LOG = LoggerFactory.getLogger(AliOssService.class);
	
	/* 读取OSS账号配置 */
	private void init() {
		this.ossEndpoint = ConfUtil.getConf("xcell.file.aliy.host");
		this.accessKeyId = ConfUtil.getConf("xcell.file.aliy.accessKey");
		this.accessSecret = ConfUtil.getConf("xcell.file.aliy.secretKey");
		this.bucketName = ConfUtil.getConf("xcell.file.aliy.bucket");
	}

	/* 创建OSSClient实例 */
	public OSS createOssClient() {
		init();
		// Every call makes a new client, and the caller must call shutdown; doOperation and
		// restoreObject do this in their finally blocks.
		return new OSSClientBuilder(
			).build(ossEndpoint, new DefaultCredentialProvider(accessKeyId, accessSecret));
	}
	
	
	/** createBucket */
	public void createBucket() {
		// The empty strings and null stream fill the doOperation parameters that bucket
		// operations ignore.
		doOperation("createBucket", "", "", "", null);
	}
	
	/**
	 * <p>解冻归档类型的OSS文件</p>
	 */
	public void restoreObject(String objectName) {
		OSS ossClient = createOssClient();
		try {
			// Only the Archive storage class starts a restore; objects of any other class skip
			// straight to the fetch below.
			ObjectMetadata objectMetadata = ossClient.getObjectMetadata(bucketName, objectName);
			StorageClass storageClass = objectMetadata.getObjectStorageClass();
			// 如果Object类型为归档类型
			if (storageClass == StorageClass.Archive) {
				// 解冻Object 
				ossClient.restoreObject(bucketName, objectName);
				// 轮询等待解冻完成
                do {
                    // Polls once a second with no limit, so this blocks until the restore
                    // finishes; an interrupt keeps the thread's flag and stops polling.
                    try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                    objectMetadata = ossClient.getObjectMetadata(bucketName, objectName);
                } while (!objectMetadata.isRestoreCompleted());
			}
			OSSObject ossObject = ossClient.getObject(bucketName, objectName);
			// The content stream is closed at once without being read, so this method downloads no
			// data.
			try { ossObject.getObjectContent().close(); } catch (IOException e) { e.printStackTrace();}
		} finally {
			if (ossClient != null) {
				ossClient.shutdown();
			}
		}
	}
	
	/** 下载 OSS存储文件*/
	public String getObject(String objectName, String storagePath) {
		// The whole object is held in memory before it is written out; a failed fetch answers
		// fileNotExist.
		byte[] bytes = getInpObjectT(objectName);
		// getInpObjectT returns null only when the getInpObject branch catches an exception while
		// fetching or reading.
		if (bytes == null) {
			throw new FailedException("fileNotExist");
		}
		InputStream inp = new ByteArrayInputStream(bytes);
		
		// 保存文件到服务器上
        try {
        	// storagePath names the target file, so it is its parent directory that gets created
        	// here.
        	File file = new File(storagePath);
            File parentDir = file.getParentFile();

            if (!parentDir.exists()) {
                boolean success = parentDir.mkdirs();

                if (success) { LOG.info("目录已成功创建"); }
                else { LOG.info("无法创建目录"); }
            } else {  LOG.info("目录已存在"); }

            // An existing file is kept and then truncated, because FileOutputStream opens it for
            // overwriting.
            if (!file.exists()) { file.createNewFile(); }
            
            // fos is closed even if an IOException happens mid-copy.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inp.read(buffer)) != -1) { fos.write(buffer, 0, bytesRead); }
            }

            // 关闭流
            inp.close();
            System.out.println("文件已成功保存到服务器上");
        } catch (IOException e) { e.printStackTrace(); }
        
        // storagePath is returned even when an IOException was caught during the write; only a
        // missing object throws.
        return storagePath;
	}
	
	/* (Binary)Get object 获取文件*/
	public byte[] getInpObject(String objectName) {
		return (byte[]) doOperation("getInpObject", objectName, "", "", null);
	}
	
	/* (Binary)Get object 获取文件*/
	public byte[] getInpObjectT(String objectName) {
		// The prefix is joined with no separator, so a configured "docs/" and the name "a.pdf"
		// give the key "docs/a.pdf".
		objectName = ConfUtil.getConf("xcell.file.aliy.path") + objectName;
		LOG.info("预览文件 {}", objectName);
		return (byte[]) doOperation("getInpObject", objectName, "", "", null);
	}
	
	/** list Objects 列举文档**/
	public Object listObjects() {
		return doOperation("listObjects", "", "", "", null);
	}
	
	/** deleteObject 删除文档**/
	public void deleteObject(String objectName) {
		doOperation("deleteObject", objectName, "", "", null);
	}
	
	/** putObjectURL 从一个给定的URL上传 **/
	public void putObject(String path, String objectName) {
		try {
			URL url = new URL(path);
			// The URL stream is handed to the upload as is and is not closed here.
			InputStream in = url.openStream();
			putObject(in, objectName);
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	/** putObject 从一个给定的输入流上传 **/
	public void putObject(InputStream is, String objectName) {
		doOperation("putObject", objectName, "", "", is);
	}
	
	/** putObject 从一个给定的输入流上传 **/
	public void putObjectT(InputStream is, String objectName) {
		// This uses the same prefix rule as getInpObjectT, so an object saved here can be read
		// back there under the same short name.
		objectName = ConfUtil.getConf("xcell.file.aliy.path") + objectName;
		doOperation("putObject", objectName, "", "", is);
	}
	
	/** putObject 从一个上传的文件上传 **/
	public void putObject(MultipartFile file, String objectName) {
		try { putObject(file.getInputStream(), objectName);
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	/** putObject 一个给定文件内容上传 **/
	public void putObjectString(String content, String objectName) {
		// getBytes() with no argument uses the platform default charset, so non-ASCII content
		// depends on the JVM's settings.
		putObject(new ByteArrayInputStream(content.getBytes()), objectName);
	}
	
	/* SignedURL 获取签名URL : 实际客户端使用获取的URL可以成功上传或下载文件*/
	public Object findObjectURL(String objectName) {
		return doOperation("findObjectURL", objectName, "", "", null);
	}
	
	/** updateObject 更新一份当前对象(名)**/
	public void updateObject(String objectName, String objectNameCopy) {
		// The copy runs first, so if it throws, the delete never runs and the original object
		// stays in place.
		copyObject(objectName, objectNameCopy);
		deleteObject(objectName);
	}
	
	/** copyObject 复制文档**/
	public void copyObject(String objectName, String objectNameCopy) {
		doOperation("copyObject", objectName, objectNameCopy, "", null);
	}
	
	/** listBuckets 列举容器**/
	public Object listBuckets() {
		return doOperation("listBuckets", "", "", "", null);
	}
	
	/** deleteBucket 删除容器**/
	public void deleteBucket() {
		doOperation("deleteBucket", "", "", "", null);
	}
	
	/* 使用 ossClient 进行各种操作的操作 */
	public Object doOperation(Object type, 
			String objectName, String objectNameCopy, String localPath, InputStream is) {
		
		OSS ossClient = createOssClient();	// 创建OSSClient实例
		// Only the listBuckets and listObjects branches fill this list; every other type leaves it
		// empty.
		List<Object> list = new ArrayList<>();
		URL signedUrl = null;
		
        try {
        	// The checks are separate ifs that compare type with equals, so a type that matches
        	// none runs nothing and the method returns an empty list.
        	if ("createBucket".equals(type)) { 		//创建容器
        		ossClient.createBucket(bucketName);
        	}
        	if ("deleteBucket".equals(type)) { 		//删除容器
        		ossClient.deleteBucket(bucketName);
        	}
        	if ("listBuckets".equals(type)) { 		// 列出容器(Bucket)
        		List<Bucket> buckets = ossClient.listBuckets();
	            for ( Bucket bucket : buckets) { list.add(" - " + bucket.getName()); }
        	}
        	if ("listObjects".equals(type)) { 		// 列出文件
        		ObjectListing objectListing = ossClient.listObjects(bucketName);
	            for (OSSObjectSummary objectSummary : objectListing.getObjectSummaries()) { 
	            	list.add(" - " + objectSummary.getKey() + "  (size = " + objectSummary.getSize() + ")");
	            }
        	}
        	if ("getObject".equals(type)) { 		//下载文件
        		File uploadPath = new File(localPath);
                // The object is fetched only if localPath already exists or could be created as a
                // directory.
                if (uploadPath.exists() || uploadPath.mkdirs()) { // 创建目录
                	ossClient.getObject(new GetObjectRequest(bucketName, objectName), new File(localPath)); // Get object 获取文件 
                }
        	}
        	if ("getInpObject".equals(type)) { 		// (Binary)下载文件
        		OSSObject ossObject;
				try {
					// The whole object is read into memory in 1 KB chunks. Any failure is logged
					// and gives null, and the finally block still shuts the client down.
					ossObject = ossClient.getObject(bucketName, objectName);
					InputStream inp = ossObject.getObjectContent(); // 调用InputStream通过流转成字节byte[]形式返回
					byte[] readBuf = new byte[1024]; // 缓冲区
					int readLen = 0;
					ByteArrayOutputStream fos = new ByteArrayOutputStream();
					while ((readLen = inp.read(readBuf)) > 0) { fos.write(readBuf, 0, readLen); }
					return  fos.toByteArray();
				}catch (Exception e) { LOG.error("getInpObject...{}", e.getMessage()); return null; }
        	}
        	if ("deleteObject".equals(type)) { 		//删除文件
        		ossClient.deleteObject(bucketName, objectName);
        	}
        	if ("putObject".equals(type)) { 		//putObject 从一个给定的输入流上传
        		ossClient.putObject(bucketName, objectName, is);
        		LOG.info("upload file {} {}", bucketName, objectName);
        	}
        	if ("findObjectURL".equals(type)) {
        		// 设置URL过期时间为10分钟
		        Date expiration = new Date(new Date().getTime() + 600000);
		        // The URL is signed for GET only, so it allows downloads but not uploads.
		        GeneratePresignedUrlRequest req = new GeneratePresignedUrlRequest(bucketName, objectName, HttpMethod.GET);
		        req.setExpiration(expiration);
		        // 生成签名URL 		
		        signedUrl = ossClient.generatePresignedUrl(req);
        	}
        	if ("copyObject".equals(type)) {		//复制文件
        		// Source and target are in the same bucket; only the object key changes.
        		ossClient.copyObject(bucketName, objectName, bucketName, objectNameCopy);
        	}
        } finally {
            if (ossClient != null) { ossClient.shutdown(); }
        }
        // A signed URL is returned when one was made; otherwise the result is the list, which may
        // be empty.
        return signedUrl == null ? list : signedUrl;
	}
}
