/*
 * Keeps the signed-in user's chat group list in memory and sends the group and message calls to a
 * remote chat service. Each request method fills a LongTimeoutRequest with url, params and method,
 * attaches a RequestCallback, and enqueues it through AppManager's request manager. The callback
 * first runs applyResult and acts only when statusCode is 10000. Group changes edit the shared
 * groups list and then emit on groupsChanged, while fetched or sent messages go to the shared data
 * model and emit on newMsgReceived. Message reads and clearing go straight to that data model, and
 * the last fetched message id per user and group is kept in preferences.
 */
package com.obsalin.watch2.Iflytek.Model.Chat;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.JCCall.VideoChatHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ChatGroupManager extends ResponseParser
{
	/**
	 * Held in memory only; every path that changes it, including the rename and member callbacks,
	 * ends in a groupsChanged emission.
	 */
	private List<GroupInfo> groups = new ArrayList<>();
	private List<ChatMsgInfo> chatMsgs = new ArrayList<>();
	/**
	 * Each of these subjects only ever emits 0, so the emission itself is the signal and its value
	 * carries nothing.
	 */
	public rx.subjects.PublishSubject<Integer> groupsChanged = rx.subjects.PublishSubject.create();
	public rx.subjects.PublishSubject<Integer> newMsgReceived = rx.subjects.PublishSubject.create();
	public rx.subjects.PublishSubject<Integer> chatCleared = rx.subjects.PublishSubject.create();

	/**
	 * Replaces the contents in place rather than swapping the reference, so the list object stays
	 * the same, then notifies subscribers.
	 */
	public void setGroups(List<GroupInfo> groups)
	{
		this.groups.clear();
		this.groups.addAll(groups);
		groupsChanged.onNext(0);
	}

	/**
	 * Returns a fresh list on each call, so callers can add or remove entries without touching
	 * groups. The GroupInfo objects inside are the stored ones, so setters on them change stored
	 * state, which requestRenameGroup and requestAddMembers rely on.
	 */
	public List<GroupInfo> getGroups()
	{
		List<GroupInfo> temp = new ArrayList<>();
		temp.addAll(groups);
		return temp;
	}

	public List<ChatMsgInfo> getChatMsgs(String groupId)
	{
        // At most 20 messages are requested here and in getChatMsgsBefore; getChatMsgsAfter passes
        // no count.
        return AppManager.getInstance().getSharedDataModel().loadRecentChatMsgs(groupId,20);
	}

	public List<ChatMsgInfo> getChatMsgsBefore(String groupId, long msgId)
	{
		return AppManager.getInstance().getSharedDataModel().loadChatMsgsBefore(groupId, msgId, 20);
	}

	/**
	 * Unlike the other two loaders no count is passed, so how many messages come back is up to
	 * loadChatMsgsAfter.
	 */
	public List<ChatMsgInfo> getChatMsgsAfter(String  groupId , long msgId)
	{
		return AppManager.getInstance().getSharedDataModel().loadChatMsgsAfter(groupId, msgId);
	}

	/**
	 * The stored messages are deleted before chatCleared fires, so a subscriber that reloads sees
	 * the emptied group.
	 */
	public void clearChatMsgs(String groupId)
	{
        AppManager.getInstance().getSharedDataModel().deleteChatMsgsByGroup(groupId);

		chatCleared.onNext(0);
	}

	public GroupInfo getGroup(String groupId)
	{
		// Group id "0" is never looked up in the list; it gets a built group with no name, the
		// current user as creator, type 0 and an empty member list.
		if("0".equals(groupId))
		{
			GroupInfo groupInfo = new GroupInfo();
			groupInfo.setId(groupId);
			groupInfo.setName("");
			groupInfo.setCreator(AppManager.getInstance().getUserModel().getUserInfo().getId());
			groupInfo.setType(0);
			groupInfo.setCreateTime("");
			List<GroupMemberInfo> groupMemberInfoList = new ArrayList<>();
			groupInfo.setGroupMemberInfoList(groupMemberInfoList);
			return groupInfo;
		}

		if(getGroups() == null)
		{
			return null;
		}

		for(GroupInfo groupInfo : getGroups())
		{
			if(groupId.equals(groupInfo.getId()))
			{
				// Returns a new GroupInfo made from the stored one rather than the stored object
				// itself; an unknown id falls through to null.
				return new GroupInfo(groupInfo);
			}
		}

		return null;
	}

	public void requestGroups(final LongTimeoutRequest request)
	{
		request.url = "https://api.example/wechat/getGroups";
		Map<String,String> reqParameters = new HashMap<>();
		// The whole list returned for this request replaces groups through setGroups.
		reqParameters.put("support_private_chat", String.valueOf(true));
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Get;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					JSONObject respDataJsonObj = JSON.parseObject(request.response);
					List<GroupInfo> receGroupInfoList = new ArrayList<>();
					JSONArray groupsJsonArray = respDataJsonObj.getJSONArray("groups");
					// A missing or empty groups array still reaches setGroups with an empty list,
					// which clears every stored group and emits groupsChanged.
					if(groupsJsonArray != null && !groupsJsonArray.isEmpty())
					{
						for(int i = 0; i < groupsJsonArray.size(); i++)
						{
							JSONObject groupJsonObject = groupsJsonArray.getJSONObject(i);
							GroupInfo recvGroupInfo = new GroupInfo(groupJsonObject);
							receGroupInfoList.add(recvGroupInfo);
						}
					}
					setGroups(receGroupInfoList);
				}
			}
		});

		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestRenameGroup(final LongTimeoutRequest request, final String groupId, final String groupName)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupname", groupName);
		reqParameters.put("groupid", groupId);
		// The optype value picks which groupoperat call this is: 3 here, -1 for delete, 0 for
		// create, 1 to add members and 2 to remove them.
		reqParameters.put("optype", String.valueOf(3));

		request.url = "https://api.example/wechat/groupoperat";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					// getGroups() copies the list on each call but the elements are shared, so
					// setName here changes the stored group. If the id is not found, no name
					// changes, yet groupsChanged still fires.
					for(int i = 0; i < getGroups().size(); i++)
					{
						if(groupId.equals(getGroups().get(i).getId()))
						{
							getGroups().get(i).setName(groupName);
							break;
						}
					}
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestDeleteGroup(final LongTimeoutRequest request, final String groupId)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", groupId);
		reqParameters.put("optype", String.valueOf(-1));

		request.url = "https://api.example/wechat/groupoperat";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					// Removes only the first group with a matching id, and emits even when none
					// matched.
					for(int i = 0; i < groups.size(); i++)
					{
						if(groupId.equals(groups.get(i).getId()))
						{
							groups.remove(i);
							break;
						}
					}
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	/**
	 * Same local removal as requestDeleteGroup; only the url differs and no optype is sent.
	 */
	public void requestExitGroup(final LongTimeoutRequest request, final String groupId)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", groupId);

		request.url = "https://api.example/wechat/exitgroup";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					for(int i = 0; i < groups.size(); i++)
					{
						if(groupId.equals(groups.get(i).getId()))
						{
							groups.remove(i);
							break;
						}
					}
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestCreateGroup(final LongTimeoutRequest request, final GroupInfo group)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", group.getId());
		reqParameters.put("optype", String.valueOf(0));

		// Members are joined in list order, ids with commas and nicknames with "、", and then the
		// trailing separator is cut. Ids "a","b" with names "A","B" give memberids "a,b" and
		// groupname "A、B".
		String userIdStrs = "";
		String userNickNameStrs = "";
		for(GroupMemberInfo groupMemberInfo : group.getGroupMemberInfoList())
		{
			userIdStrs += groupMemberInfo.getId() + ",";
			userNickNameStrs += groupMemberInfo.getNickName() + "、";
		}

		if(userIdStrs.endsWith(","))
		{
			userIdStrs = userIdStrs.substring(0, userIdStrs.length() - 1);
		}

		// With no members both strings stay empty, the group keeps its current name, and an empty
		// groupname is sent.
		if(userNickNameStrs.endsWith("、"))
		{
			userNickNameStrs = userNickNameStrs.substring(0, userNickNameStrs.length() - 1);
			group.setName(userNickNameStrs);
		}

		reqParameters.put("memberids", userIdStrs);
		reqParameters.put("groupname", userNickNameStrs);
		reqParameters.put("watchid", group.getWatchId());

		request.url = "https://api.example/wechat/groupoperat";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					JSONObject respDataJsonObj = JSON.parseObject(request.response);
					// The id from the response replaces whatever group.getId() held when the
					// request was built, and this same group object is appended to groups.
					String groupId = respDataJsonObj.getString("groupid");
					group.setId(groupId);
					groups.add(group);
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestAddMembers(final LongTimeoutRequest request, final GroupInfo group, final List<GroupMemberInfo> members)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", group.getId());
		reqParameters.put("optype", String.valueOf(1));

		String userIdStrs = "";
		// Ids are joined as in requestCreateGroup; an empty members list sends an empty memberids.
		for(GroupMemberInfo groupMemberInfo : members)
		{
			userIdStrs += groupMemberInfo.getId() + ",";
		}

		if(userIdStrs.endsWith(","))
		{
			userIdStrs = userIdStrs.substring(0, userIdStrs.length() - 1);
		}
		reqParameters.put("memberids", userIdStrs);

		request.url = "https://api.example/wechat/groupoperat";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					for(GroupInfo groupInfo : getGroups())
					{
						// The stored group is found by id in the copied list, and the members are
						// appended to that group's own member list.
						if(groupInfo.getId().equals(group.getId()))
						{
							for(GroupMemberInfo member : members)
							{
								groupInfo.getGroupMemberInfoList().add(member);
							}
							break;
						}
					}
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestRemoveMembers(final LongTimeoutRequest request, final GroupInfo group, final List<GroupMemberInfo> members)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", group.getId());
		reqParameters.put("optype", String.valueOf(2));

		String userIdStrs = "";
		for(GroupMemberInfo groupMemberInfo : members)
		{
			userIdStrs += groupMemberInfo.getId() + ",";
		}

		if(userIdStrs.endsWith(","))
		{
			userIdStrs = userIdStrs.substring(0, userIdStrs.length() - 1);
		}
		reqParameters.put("memberids", userIdStrs);

		request.url = "https://api.example/wechat/groupoperat";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					for(GroupInfo groupInfo : getGroups())
					{
						if(groupInfo.getId().equals(group.getId()))
						{
							for(GroupMemberInfo member : members)
							{
								// For a group of type 1, where the passed group's type is checked
								// rather than the stored one's, a removed member whose id matches
								// an admin watch takes the stored group out of groups. Removal
								// from its member list still runs afterwards.
								if(group.getType() == 1)
								{
									// removing an admin watch from the group drops the whole group
									for(WatchInfo info : AppManager.getInstance().getWatchManagerModel().getWatchList())
									{
										if(info.getId().equals(member.getId()) && info.isAdmin())
										{
											groups.remove(groupInfo);
										}
									}
								}
								// remove(member) relies on equality between the caller's
								// GroupMemberInfo objects and the stored ones.
								groupInfo.getGroupMemberInfoList().remove(member);
							}
							break;
						}
					}
					groupsChanged.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestChatMsgs(final Context context, final LongTimeoutRequest request, final String groupId, final long msgId, final int count, final List<VideoChatHelper.VideoChatEntity> videoChatEntityList)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", groupId);
		reqParameters.put("msgid", String.valueOf(msgId));
		reqParameters.put("count", String.valueOf(count));

		request.url = "https://api.example/wechat/getchatmsg";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Get;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				if(request.statusCode == 10000)
				{
					JSONObject respDataJsonObj = JSON.parseObject(request.response);
					Log.d("BaseActivity", "requestResGetChatMsg: respData==" + request.response);
					// ungetcount is handed back to the caller through request.extras rather
					// than stored here.
					int ungetCount = respDataJsonObj.getIntValue("ungetcount");
					// extras is replaced with a new map on each success, so any earlier entries on
					// this request are dropped.
					request.extras = new HashMap<>();
					request.extras.put("ungetcount", ungetCount);
					List<ChatMsgInfo> chatMsgInfoList = new ArrayList<>();
					List<ChatMsgInfo> videoMsgInfos = new ArrayList<>();
					JSONArray chatmsglistJsonArray = respDataJsonObj.getJSONArray("chatmsglist");
					if(chatmsglistJsonArray != null && !chatmsglistJsonArray.isEmpty())
					{
						for(int i = 0; i < chatmsglistJsonArray.size(); i++)
						{
							JSONObject chatmsgJsonObject = chatmsglistJsonArray.getJSONObject(i);
							ChatMsgInfo recvChatMsgInfo = new ChatMsgInfo(chatmsgJsonObject);
							// Type 11 entries never reach the store. Those sent by others become
							// video chat entities below, and the user's own are dropped.
							if(recvChatMsgInfo.getType() == 11)
							{
								// 视频消息，判断来源，如果不是本人，则收集到videoChatEntityList
								if(!recvChatMsgInfo.getSenderId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId()))
									videoMsgInfos.add(recvChatMsgInfo);
							}else
							{
								chatMsgInfoList.add(recvChatMsgInfo);
							}

							// The id of the array's final element is saved whatever its type, so
							// it can belong to a dropped video entry rather than to the last
							// stored message.
							if(i == (chatmsglistJsonArray.size() - 1))
							{
								saveLastMsgId(groupId, recvChatMsgInfo.getMsgId()); // 最后一个msgid
							}
						}
					}

					if (videoMsgInfos.size()>0){
						// 视频消息
						for (ChatMsgInfo videoMsgInfo: videoMsgInfos){
							org.json.JSONObject jsonObject = null;
							try
							{
								// Content is parsed as JSON for its type and token. A message
								// whose content is not valid JSON is skipped, and only its stack
								// trace is printed.
								jsonObject = new org.json.JSONObject(videoMsgInfo.getContent());
								int type = jsonObject.optInt("type");
								String token = jsonObject.optString("token");
								VideoChatHelper.VideoChatEntity chatEntity = new VideoChatHelper.VideoChatEntity(videoMsgInfo.getGroupId(), videoMsgInfo, type, token);
								// Entries go into the list the caller passed in, which is how
								// video messages are handed back once the request completes.
								videoChatEntityList.add(chatEntity);
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}

					if(chatMsgInfoList.size() > 0)
					{
						Log.d("BaseActivity", "onRequestStateChange: " + chatMsgInfoList.size());

						// A pending unread flag on the application sets this group's unread count
						// to 1 and is then cleared, so only the first non-empty batch after the
						// flag is set does this.
						if (WatchApplication.getInstance().isHasUnReadCount()){
							AppManager.getInstance().getSharedDataModel().setUnreadCount(groupId,1);
							WatchApplication.getInstance().setHasUnReadCount(false);
						}

						for(int i=0 ; i<chatMsgInfoList.size(); i++)
                        {
                            Log.d("BaseActivity", "chatMsgInfoListType"+chatMsgInfoList.get(i).getType());
                        }
						// Saving comes before the emission, so subscribers that read the store see
						// the new messages. Any exception thrown during the emission is caught and
						// printed.
						AppManager.getInstance().getSharedDataModel().saveReceivedChatMsgs(chatMsgInfoList);

						try
						{
							newMsgReceived.onNext(0);
						}catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	public void requestSendMsg(final Context context, final LongTimeoutRequest request,
							   final String groupId, final String content, final int type, final int duration,
							   final String filePath)
	{
		Map<String, String> reqParameters = new HashMap<>();
		reqParameters.put("groupid", groupId);
		reqParameters.put("content", content);
		reqParameters.put("type", String.valueOf(type));
		reqParameters.put("duration", String.valueOf(duration));

		request.url = "https://api.example/wechat/sendmsg";
		request.params = reqParameters;
		request.method = OurRequest.ResRequestMethod.Post;

		request.listeners.add(new RequestCallback()
		{
			@Override
			public void onComplete()
			{
				applyResult(request);

				// Sent messages of type 11 or 10 are not written locally. Others are stored with
				// the id from the response and the current user as sender.
				if(request.statusCode == 10000 && type != 11 && type != 10)
				{
					JSONObject respDataJsonObj = JSON.parseObject(request.response);
					long msgId = respDataJsonObj.getLongValue("msgid");
					ChatMsgInfo chatMsg = new ChatMsgInfo();
					chatMsg.setMsgId(msgId);
					chatMsg.setGroupId(groupId);
					chatMsg.setSenderName(AppManager.getInstance().getUserModel().getUserInfo().getName());
					chatMsg.setSenderId(AppManager.getInstance().getUserModel().getUserInfo().getId());
					chatMsg.setSenderHeadImageUrl(AppManager.getInstance().getUserModel().getUserInfo().getHeadImage());
					chatMsg.setType(type);
					chatMsg.setContent(content);
					// filePath is taken as relative to the temp directory and prefixed with it.
					chatMsg.setFilePath(StoragePaths.tempDirWithSlash + filePath);
					// The millisecond time is cut to its first 10 digits: 1234567890123 becomes
					// "1234567890", which is whole seconds while the value has 13 digits.
					String curTimeStr = Calendar.getInstance().getTime().getTime() + "";
					if(curTimeStr.length() > 10)
					{
						curTimeStr = curTimeStr.substring(0, 10);
					}
					chatMsg.setTime(curTimeStr);
					chatMsg.setDuration(duration);
					chatMsg.setState(1);
					AppManager.getInstance().getSharedDataModel().saveChatMsg(chatMsg);
					newMsgReceived.onNext(0);
				}
			}
		});
		AppManager.getInstance().getRequestManager().enqueue(request);
	}

	/**
	 * 保存最后一条消息的 ID
	 * @param groupId 当前群ID
	 * @param msgId  收到的消息 ID
	 */
	public void saveLastMsgId(String groupId, long msgId)
	{
		// The key combines the current user id and the group id, so each account keeps its own
		// last id per group.
		PrefsHelper.putLong("APP_SP_KEY_LAST_MSG_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + groupId, msgId);
	}

	public long getLastMsgId(String groupId)
	{
		try
		{
			// Returns -1 when no value is stored for this user and group.
			return PrefsHelper.getLong("APP_SP_KEY_LAST_MSG_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + groupId, -1L);
		}catch (ClassCastException e)
		{
			// older versions may have stored the id as a string
			return Long.valueOf(PrefsHelper.getString("APP_SP_KEY_LAST_MSG_ID_" + AppManager.getInstance().getUserModel().getUserInfo().getId() + "_" + groupId, "-1"));
		}
	}

}
