/*
 * Wraps the server calls for article groups, articles, comments and published content, each as a
 * blocking request that returns a ResultData. The fetch methods replace a successful response's
 * JSON string with a list of parsed entities and turn any parse error into a failure result. The
 * posting methods build a value map and first pass it through uploadAttachments, which uploads
 * each attached file and adds the resulting media id lists. They post only when every upload
 * succeeded.
 */
package com.melvalor.appbuild.manager;

import com.melvalor.appbuild.core.APIHttp;
import com.melvalor.appbuild.core.APIUrls;
import com.melvalor.appbuild.core.ResultData;
import com.melvalor.appbuild.core.ResultManager;
import com.melvalor.appbuild.model.ArticleGroupEntity;
import com.melvalor.appbuild.model.CommentEntity;
import com.melvalor.appbuild.model.UploadFileEntity;
import com.melvalor.appbuild.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文章数据：文章分组、文章、评论的接口。
 * 都是同步请求，在后台线程中调用。
 */
public class ArticleData {

	/**
	 * 获取文章分组
	 * @return 成功时 data 为 List&lt;ArticleGroupEntity&gt;
	 */
	public static ResultData fetchArticleGroup() {
		ResultData resultData = APIHttp.get(APIUrls.URL_GET_ARTICLEGROUP);
		if (ResultManager.isOk(resultData)) {
			try {
				List<ArticleGroupEntity> groups = new ArrayList<ArticleGroupEntity>();
				// The same ResultData object is reused, so the caller keeps its HTTP fields and
				// only data changes from the raw String to a list.
				JSONArray jarray = new JSONArray((String) resultData.getData());
				for (int i = 0, j = jarray.length(); i < j; i++) {
					groups.add(ArticleGroupEntity.getInstanceFromJson(jarray.optJSONObject(i)));
				}
				resultData.setData(groups);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a body that is not a JSON array, becomes a failure
				// whose message is the exception's text.
				resultData = ResultManager.createFailData(String.valueOf(e));
			}
		}
		return resultData;
	}

	/**
	 * 获取文章的评论
	 * @return 成功时 data 为 List&lt;CommentEntity&gt;
	 */
	public static ResultData fetchCommentByArticleId(String articleId) {
		// articleId is substituted into the comment URL format.
		ResultData resultData = APIHttp.get(String.format(APIUrls.URL_GET_COMMENT, articleId));
		if (ResultManager.isOk(resultData)) {
			try {
				List<CommentEntity> comments = new ArrayList<CommentEntity>();
				JSONArray jarray = new JSONArray((String) resultData.getData());
				for (int i = 0, j = jarray.length(); i < j; i++) {
					comments.add(CommentEntity.getInstanceFromJson(jarray.optJSONObject(i)));
				}
				resultData.setData(comments);
			} catch (Exception e) {
				e.printStackTrace();
				resultData = ResultManager.createFailData(String.valueOf(e));
			}
		}
		return resultData;
	}

	/**
	 * 发表文字评论
	 */
	public static ResultData addComment(String articleId, String content) {
		// With null files the upload loop is skipped, but empty images and videos lists are still
		// added to the posted values.
		return addComment(articleId, content, null);
	}

	/**
	 * 发表评论，附件先上传到 media/，再以 images/videos 的媒体 id 随评论提交
	 */
	public static ResultData addComment(String articleId, String content, List<UploadFileEntity> files) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("content", content);
		// If an upload fails, the comment is not posted and the failed upload's result is returned
		// instead.
		ResultData failData = uploadAttachments(files, values);
		if (failData != null) {
			return failData;
		}
		return APIHttp.post(String.format(APIUrls.URL_POST_COMMENT, articleId), values);
	}

	/**
	 * 在分组中新建文章
	 */
	public static ResultData createArticle(String groupId, String title, String content, List<UploadFileEntity> files) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("group", groupId);
		values.put("title", title);
		values.put("content", content);
		ResultData failData = uploadAttachments(files, values);
		if (failData != null) {
			return failData;
		}
		return APIHttp.post(APIUrls.URL_CREATE_ARTICLE, values);
	}

	/**
	 * 在二级频道中发布内容
	 */
	public static ResultData createPublication(String leafId, String title, String content, List<UploadFileEntity> files) {
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("leaf", leafId);
		values.put("title", title);
		values.put("content", content);
		ResultData failData = uploadAttachments(files, values);
		if (failData != null) {
			return failData;
		}
		return APIHttp.post(APIUrls.URL_CREATE_PUB, values);
	}

	/**
	 * 喜欢文章
	 */
	public static ResultData likeArticle(String articleId) {
		// The body is empty, so the article id in the URL is all the server receives.
		return APIHttp.post(String.format(APIUrls.URL_LIKE_ARTICLE, articleId), new HashMap<String, String>());
	}

	/**
	 * 收藏文章：把文章保存到自己的文章中
	 */
	public static ResultData collectArticle(String articleId, String title) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("title", title);
		// The title is sent with the id so the saved copy gets this title.
		return APIHttp.post(String.format(APIUrls.URL_SAVE_SHARE_TO_ARTICLE, articleId), values);
	}

	/**
	 * 逐个上传附件，把得到的媒体 id 按类型放进 values 的 images、videos。
	 * @return 全部上传成功时为 null，否则为失败的结果
	 */
	private static ResultData uploadAttachments(List<UploadFileEntity> files, HashMap<String, Object> values) {
		List<String> images = new ArrayList<String>();
		List<String> videos = new ArrayList<String>();
		if (files != null) {
			for (UploadFileEntity file : files) {
				ResultData resultData;
				try {
					// Files are uploaded one at a time in list order. An exception from the upload
					// or from parsing its answer becomes a failure result.
					resultData = FileUtils.uploadFile(file.upload_file, file.upload_file.getName(), "file", file.source);
					if (ResultManager.isOk(resultData)) {
						// The upload answer's id is written back into the caller's
						// UploadFileEntity, so the caller's list also carries the ids afterwards.
						file.id = UploadFileEntity.getInstanceFromJson(new JSONObject((String) resultData.getData())).id;
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultData = ResultManager.createFailData(String.valueOf(e));
				}
				if (!ResultManager.isOk(resultData)) {
					// Stops at the first failed upload. Files uploaded before it are not removed,
					// and values gets no images or videos keys.
					return resultData;
				}
				// Anything not marked as video counts as an image. For files [image, video, image]
				// this gives images [id1, id3] and videos [id2].
				if (UploadFileEntity.TYPE_VIDEO.equals(file.type)) {
					videos.add(file.id);
				} else {
					images.add(file.id);
				}
			}
		}
		values.put("images", images);
		values.put("videos", videos);
		return null;
	}
}
