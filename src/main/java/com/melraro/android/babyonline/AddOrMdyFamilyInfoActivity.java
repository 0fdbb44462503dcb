/*
 * Shows a form for adding a family member to the current baby or editing an existing one, built on
 * MdyBabyInfoActivity, with name, relation and phone rows plus a photo. doInit loads the member's
 * person row into mCursor from the "extra_user_index" extra, where 0 means add mode, and fills the
 * rows. The dialogs record each change in the inherited mNeedMdyInfo map. The save button checks
 * the three rows, then sends either modify_user_info or add_family_info through WebHelper on a
 * background task, writes the local tables and refreshes the row from the server. The delete
 * button removes the member on the server and locally, then returns the row id.
 */
package com.melraro.android.babyonline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.BabyUserRelation;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babywebhelper.WebHelper;
import com.melraro.android.lnas.babyonline.R;
import com.melraro.common.DisplayFilter;

import java.io.FileInputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOrMdyFamilyInfoActivity extends MdyBabyInfoActivity {
	/**
	 * Result extra set to true only after a successful delete, next to EXTRA_USER_TABLE_ID
	 * carrying the deleted row's _id.
	 */
	public static final String EXTRA_DELETE = "EXTRA_DELETE_FAMILY_INFO";
	public static final String EXTRA_USER_TABLE_ID = "user_table_id";
	/** 请求联系人选择 */
	private static final int REQUEST_PICK_CONTACT = 1003;
	/**
	 * The member's person row, positioned on its first record, or null in add mode; later code
	 * tells add from edit by this null check, and onDestroy closes it.
	 */
	protected Cursor mCursor;

	@Override
	protected void doInit(Bundle savedInstanceState) {

		ImageView headIcon = (ImageView) findViewById(android.R.id.icon);
		headIcon.setImageResource(R.drawable.ic_user);
		// A missing extra gives 0, which selects add mode: no query runs and the title becomes the
		// add caption.
		int index = getIntent().getIntExtra("extra_user_index", 0);
		if (index != 0) {
			mCursor = BabyOnlineSQLiteOpenHelper
					.getDB()
					.rawQuery(
							"select * from person where my_index = " + index,
							null);

			// An index with no local row closes the cursor and ends the screen, so nothing below
			// reads an empty cursor.
			if (!mCursor.moveToFirst()) {
				mCursor.close();
				finish();
				return;
			}
		} else {
			mCursor = null;
			setTitle("添加家人");
		}

		// Starts false because the two literals differ; only the logged-in user's own record turns
		// editing on below.
		boolean mdyEnabled = "master".equals("user");

		JSONObject userInfo = App.sUserInfo;

		if (userInfo != null) {
			try {
				// A JSONException here leaves editing off and is only logged.
				mdyEnabled |= userInfo.getInt("index") == index;
			} catch (JSONException e) {
				App.logException(e);
			}
		}
		ViewGroup container = (ViewGroup) findViewById(R.id.mdy_baby_info_profile_container);
		// for relation
		ViewGroup subview = (ViewGroup) container.getChildAt(1);
		TextView contentView = (TextView) subview.getChildAt(1);
		TextView descView = (TextView) subview.getChildAt(0);
		// Status 1 marks a member who has registered; such members keep their relation and phone
		// locked.
		boolean isUserRegistered = mCursor != null
				&& mCursor.getInt(mCursor.getColumnIndex("status")) == 1;
		// Texts are set only on first creation, so values typed before a configuration change stay
		// in the restored views.
		if (savedInstanceState == null) {
			descView.setText("亲属关系");
			if (mCursor != null) {
				contentView.setText(mCursor.getString(mCursor
						.getColumnIndex("relation")));
			} else {
				contentView.setText(null);
			}
		}
		subview.setVisibility(View.VISIBLE);
		if (isUserRegistered || !mdyEnabled) {
			// The relation button hides only when a value exists, so a locked member with a blank
			// relation can still get one.
			if (contentView.getText().length() > 0)
				subview.getChildAt(2).setVisibility(View.INVISIBLE);
		}

		// for first
		subview = (ViewGroup) container.getChildAt(0);
		if (savedInstanceState == null) {
			descView = (TextView) subview.getChildAt(0);
			descView.setText("称呼");
			TextView nameView = (TextView) subview.getChildAt(1);
			if (mCursor != null) {
				String fname = mCursor.getString(mCursor.getColumnIndex("name"));
				if (TextUtils.isEmpty(fname)) {
					// no name yet: derive one from baby name and relation
					String relationTxt = contentView.getText().toString();
					String babyName = mBabyName;
					if (!TextUtils.isEmpty(relationTxt) && !TextUtils.isEmpty(babyName)) {
						// For a baby named X and relation 妈妈 this yields X的妈妈, which also goes
						// into mNeedMdyInfo so the next save sends it to the server.
						fname = String.format("%s的%s", babyName, relationTxt);
						mNameTextView.setText(fname);
						nameView.setText(fname);
						setTitle(fname);
						mNeedMdyInfo.put("name", fname);
					}
				} else {
					mNameTextView.setText(fname);
					nameView.setText(fname);
				}
			} else {
				mNameTextView.setText(null);
				nameView.setText(null);
			}
		}
		if (index != 0) {
			// In edit mode the title follows the shown name, which may be the derived one.
			setTitle(mNameTextView.getText());
		}
		if (!mdyEnabled) {
			subview.getChildAt(2).setVisibility(View.INVISIBLE);
		}

		// for third
		subview = (ViewGroup) container.getChildAt(2);
		if (savedInstanceState == null) {
			descView = (TextView) subview.getChildAt(0);
			descView.setText("联系方式");
			contentView = (TextView) subview.getChildAt(1);
			if (mCursor != null) {
				contentView
						.setText(mCursor.getString(mCursor
								.getColumnIndex("mobilephone")));
			} else {
				contentView.setText(null);
			}
		}
		if (isUserRegistered || !mdyEnabled) {
			subview.getChildAt(2).setVisibility(View.INVISIBLE);
		}
		String url = null;
		if (mCursor != null) {
			url = mCursor.getString(mCursor.getColumnIndex("photourl"));
		}

		ImageView icon = (ImageView) findViewById(android.R.id.icon);
		if (savedInstanceState != null) {
			// A photo picked before recreation is restored under "request_url" and takes
			// precedence over the stored photourl.
			mRequestUri = savedInstanceState.getParcelable("request_url");
		}
		if (mRequestUri != null) {
			Picasso picasso = Picasso.with(this);
			picasso.setIndicatorsEnabled(App.DEBUG);
			picasso.load(mRequestUri)
					.resizeDimen(R.dimen.return_view_icon_size,
							R.dimen.return_view_icon_size).centerInside()
					.into(icon);
		} else if (!TextUtils.isEmpty(url)) {
			Picasso picasso = Picasso.with(this);
			picasso.setIndicatorsEnabled(App.DEBUG);
			// Stored URLs pass through App.decodeUrl before Picasso loads them.
			picasso.load(App.decodeUrl(url))
					.resizeDimen(R.dimen.return_view_icon_size,
							R.dimen.return_view_icon_size).centerInside()
					.into(icon);
		} else {
			icon.setImageResource(R.drawable.ic_user);
		}
		// button1 starts the delete task, which reads mCursor, so it must stay hidden in add mode
		// where mCursor is null.
		if (isUserRegistered || index == 0
				|| !"master".equals("user")) {
			findViewById(android.R.id.button1).setVisibility(View.GONE);
		} else {
			findViewById(android.R.id.button1).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty on purpose: a family member screen shows no parents section.
	 */
	@Override
	protected void initParents() {

	}

	@Override
	protected void initAttendance() {
		mAttendenceTextView.setVisibility(View.GONE);
	}

	@Override
	protected void initSummary() {
		findViewById(android.R.id.summary).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		boolean mdyEnabled = false;
		switch (v.getId()) {
		case android.R.id.icon:
			int index = getIntent().getIntExtra("extra_user_index", 0);
			try {
				// A null App.sUserInfo or a missing key lands in the catch and leaves editing off.
				mdyEnabled = (index == App.sUserInfo.getInt("index"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			mdyEnabled |= "master".equals("user");
			if (!mdyEnabled)
				break;
			// Item 0 takes a photo and item 1 picks one; both helpers come from the base activity.
			new AlertDialog.Builder(this)
					.setItems(
							new CharSequence[] {
									getResources().getString(
											com.melraro.android.mymodule.app2.R.string.take_picture),
									getResources().getString(
											R.string.pick_picture) },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										takePicture();
									} else {
										pickPicture();
									}
								}
							}).show();
			break;
		case android.R.id.button1:

			// The delete call runs off the UI thread behind a progress dialog that cannot be
			// cancelled; onPostExecute dismisses it.
			new AsyncTask<Void, Integer, Integer>() {
				ProgressDialog mProgressDlg = null;

				@Override
				protected void onPreExecute() {
					mProgressDlg = ProgressDialog
							.show(AddOrMdyFamilyInfoActivity.this,
									getString(com.melraro.android.mymodule.app2.R.string.app_name),
									"请稍等...", true, false);
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					mProgressDlg.dismiss();
					// Result 0 means the server removed the member; only then is the local person
					// row deleted and the screen closed with EXTRA_DELETE and the row id.
					if (result == 0) {
						Toast.makeText(AddOrMdyFamilyInfoActivity.this,
								"删除家长信息成功", Toast.LENGTH_SHORT).show();
						int id = mCursor.getInt(mCursor
								.getColumnIndex("_id"));
						BabyOnlineSQLiteOpenHelper
								.getDB()
								.delete("person", "_id=?",
										new String[] { String.valueOf(id) });
						Intent intent = new Intent();
						intent.putExtra(EXTRA_DELETE, true);
						intent.putExtra(EXTRA_USER_TABLE_ID, id);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Any other code is formatted into the failure message by
						// DisplayFilter.translate.
						Toast.makeText(
								AddOrMdyFamilyInfoActivity.this,
								DisplayFilter
										.translate(
												AddOrMdyFamilyInfoActivity.this,
												"删除家长信息未成功,系统信息：%s",
												result), Toast.LENGTH_LONG).show();
					}
				}

				@Override
				protected Integer doInBackground(Void... params) {
					int result;
					try {
						int index = mCursor.getInt(mCursor
								.getColumnIndex("my_index"));
						result = WebHelper.setCommonInfo(
								getApplicationContext(), "del_user_info",
								"index", index);
						return result;
					} catch (JSONException e) {
						e.printStackTrace();
						// A JSONException from the request becomes -1 so the UI shows the failure
						// toast.
						return -1;
					}

				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			break;
		case android.R.id.button2:
			TextView nameView = (TextView) findViewById(R.id.mdy_baby_info_profile_first_content);
			TextView relationView = (TextView) findViewById(R.id.mdy_baby_info_profile_second_content);
			TextView contactView = (TextView) findViewById(R.id.mdy_baby_info_profile_third_content);
			// Fields are checked in order name, relation, contact; the first empty one opens its
			// editor and the save stops.
			if (TextUtils.isEmpty(nameView.getText())) {
				onClick(findViewById(R.id.mdy_baby_info_profile_first_btn));
				break;
			}
			if (TextUtils.isEmpty(relationView.getText())) {
				onClick(findViewById(R.id.mdy_baby_info_profile_second_btn));
				break;
			}
			if (TextUtils.isEmpty(contactView.getText())) {
				onClick(findViewById(R.id.mdy_baby_info_profile_third_btn));
				break;
			}
			if (mRequestUri != null) {
				mNeedMdyInfo.put("phototype", "jpg");
			}
			// Add mode always saves because a new member needs a server call even with no tracked
			// edits; edit mode saves only when something changed and otherwise just closes.
			if (!mNeedMdyInfo.isEmpty() || mCursor == null) {
				final String name = nameView.getText().toString();
				final String relation = relationView.getText().toString();
				final String mobilePhone = contactView.getText().toString();
				// Text values are captured on the UI thread so the background task never touches
				// views.
				new AsyncTask<Void, Integer, Integer>() {
					ProgressDialog mProgressDlg = null;

					@Override
					protected void onPreExecute() {
						mProgressDlg = ProgressDialog
								.show(AddOrMdyFamilyInfoActivity.this,
										getString(com.melraro.android.mymodule.app2.R.string.app_name),
										"请稍等...", true, false);
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						mProgressDlg.dismiss();
						// Add mode closes on success; edit mode stays open with the edits sent.
						if (result == 0) {
							Toast.makeText(
									AddOrMdyFamilyInfoActivity.this,
									mCursor != null ? "修改成功" : "添加家长成功",
									Toast.LENGTH_SHORT).show();
							if (mCursor == null)
								finish();
						} else {
							Toast.makeText(
									AddOrMdyFamilyInfoActivity.this,
									DisplayFilter.translate(
											AddOrMdyFamilyInfoActivity.this,
											"%s", result), Toast.LENGTH_LONG)
									.show();
						}
					}

					@Override
					protected Integer doInBackground(Void... params) {
						String data64 = null;
						// The photo is base64-encoded here in the background; a read failure
						// leaves data64 null and sends no photo data.
						if (mRequestUri != null) {
							try {
								FileInputStream fin = new FileInputStream(
										mRequestUri.getPath());
								try {
									data64 = App.base64Stream(fin);
								} finally {
									fin.close();
								}
								mNeedMdyInfo.put("photo", data64);
								mNeedMdyInfo.put("phototype", "jpg");

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						int result = -1;
						try {
							int index = 0;
							if (mCursor != null) {
								index = mCursor.getInt(mCursor
										.getColumnIndex("my_index"));
								// Two slots per tracked change plus two for the index: with name
								// and relation changed the array holds six values, ending with
								// "index" and the member's my_index.
								Object[] paramv = new String[mNeedMdyInfo
										.size() * 2 + 2];
								int instcnt = 0;
								for (Map.Entry<String, Object> entry : mNeedMdyInfo
										.entrySet()) {
									paramv[instcnt++] = entry.getKey();
									paramv[instcnt++] = entry.getValue();
								}
								paramv[instcnt++] = "index";
								paramv[instcnt++] = mCursor.getString(mCursor
										.getColumnIndex("my_index"));
								result = WebHelper.setCommonInfo(
										getApplicationContext(),
										"modify_user_info", paramv);
								// Success sets RESULT_OK with the new photo path, and for the
								// member logged in under this account also the new name.
								if (result == 0) {
									/**
									 * 如果亲属的电话号码与登录账号相同，同步更新当前用户的名字
									 */
									Intent data = new Intent();
									// When the member's stored mobile phone equals the logged-in
									// account under "com.Lo.EMAIL", the new name is also copied
									// into App.sUserInfo and its stored copy and returned as the "name" extra. A
									// JSONException from put ends the task with the server's result.
									String dbPhone = mCursor
											.getString(mCursor
													.getColumnIndex("mobilephone"));
									String loginPhone = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString(
													"com.Lo.EMAIL",
													null);
									if (!TextUtils.isEmpty(dbPhone)
											&& dbPhone.equals(loginPhone)) {
										Object dbName = mNeedMdyInfo
												.remove("name");
										if (dbName != null) {
											App.sUserInfo.put("name",
													String.valueOf(dbName));
											PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
													.putString("extra_user_info", App.sUserInfo.toString()).commit();
											data.putExtra("name",
													String.valueOf(dbName));
										}
									}
									data.putExtra("extra_icon_path", mRequestUri);
									AddOrMdyFamilyInfoActivity.this.setResult(
											RESULT_OK, data);
									// Emptying the map after success makes a second save with no
									// new edits just close the screen.
									mNeedMdyInfo.clear();
								}
							} else {
								JSONObject[] result_args = new JSONObject[1];
								// result_args is a one-slot holder the call fills with the server
								// reply, from which the new member's index is read.
								result = WebHelper.add_family_info(
										getApplicationContext(), result_args,
										mobilePhone, relation, name, data64,
										"jpg");
								if (result == 0) {
									index = result_args[0].getInt("index");

									// A person row is stored with the server index, and a
									// BabyUserRelation row links mBabyIndex to that index; each
									// ContentValues passes through fixCols for its table class
									// first.
									ContentValues values = new ContentValues();
									values.put("name", name);
									values.put("relation", relation);
									values.put("mobilephone", mobilePhone);
									values.put("my_index", index);
									values.put("family", 1);
									BabyOnlineSQLiteOpenHelper.fixCols(values,
											Person.class);
									BabyOnlineSQLiteOpenHelper.getDB().insert(
											"person", null, values);

									values.clear();
									values.put("b_index", mBabyIndex);
									values.put("u_index", index);
									BabyOnlineSQLiteOpenHelper.fixCols(values,
											BabyUserRelation.class);
									BabyOnlineSQLiteOpenHelper.getDB().insert(
											"BabyUserRelation", null, values);
									AddOrMdyFamilyInfoActivity.this.setResult(
											RESULT_OK, null);
								}
							}
							// After either save, the member's server record is fetched by index;
							// in edit mode the index comes from the cursor, in add mode from the
							// server reply.
							if (result == 0) {
								JSONObject[] args = new JSONObject[1];
								int qresult = WebHelper.getCommonInfo(
										getApplicationContext(), args,
										"get_data_by_index", "type", "user",
										"index", index);
								if (qresult == 0) {
									JSONArray data = args[0].getJSONArray(
											"data");
									// get(0) needs at least one entry. An empty array or a missing
									// field throws JSONException, which ends the sync but keeps
									// result 0, since the save already succeeded.
									JSONObject user = (JSONObject) data.get(0);
									ContentValues values = new ContentValues();
									// Name, photo URL, phone and sex from the server overwrite the
									// local row matched by my_index.
									values.put("name", user.getString("name"));
									values.put("photourl",
											user.getString("photourl"));
									values.put("mobilephone",
											user.getString("mobilephone"));
									values.put("sex", user.getString("sex"));
									BabyOnlineSQLiteOpenHelper
											.getDB()
											.update("person",
													values,
													"my_index=?",
													new String[] { String
															.valueOf(index) });

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The result is the save call's code; a failed refresh does not change it.
						return result;
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if (mCursor != null) {
				// Edit mode with nothing changed closes without a server call.
				finish();
			}
			break;
		case R.id.mdy_baby_info_profile_first_btn:
			onMdyName(v);
			break;
		case R.id.mdy_baby_info_profile_second_btn:
			onMdyRelation();
			break;
		case R.id.mdy_baby_info_profile_third_btn:
			onMdyMobilePhone();
			break;
		}
	}

	/**
	 * Lets the user set the phone either from a contact, finished in onActivityResult, or by
	 * typing; both paths record a changed number under "familymobilephone".
	 */
	public void onMdyMobilePhone() {

		new AlertDialog.Builder(this)
				.setTitle(getString(com.melraro.android.mymodule.app2.R.string.app_name))
				.setItems(new CharSequence[] { "从通讯录选取", "手动输入" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									Intent contactImp = new Intent(
											Intent.ACTION_PICK,
											ContactsContract.Contacts.CONTENT_URI);
									startActivityForResult(contactImp,
											REQUEST_PICK_CONTACT);
								} else {
									final EditText edit = new EditText(
											AddOrMdyFamilyInfoActivity.this);
									// Numeric input type keeps the keyboard to digits.
									edit.setInputType(InputType.TYPE_CLASS_NUMBER);
									edit.setPadding(
											getResources()
													.getDimensionPixelSize(
															R.dimen.register_editer_padding),
											getResources()
													.getDimensionPixelSize(
															R.dimen.register_editer_padding),
											getResources()
													.getDimensionPixelSize(
															R.dimen.register_editer_padding),
											getResources()
													.getDimensionPixelSize(
															R.dimen.register_editer_padding));
									edit.requestFocus();
									Dialog d = new AlertDialog.Builder(
											AddOrMdyFamilyInfoActivity.this)
											.setTitle("请输入电话号码")
											.setView(edit)
											.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															TextView view = (TextView) findViewById(R.id.mdy_baby_info_profile_third_content);
															String newPhone = edit
																	.getText()
																	.toString();
															// An unchanged number is ignored so no needless
															// modify request is queued.
															if (newPhone
																	.equals(view.getText()
																			.toString())) {
															} else {
																view.setText(newPhone);
																mNeedMdyInfo
																		.put("familymobilephone",
																				newPhone);
															}
														}
													}).create();
									// The keyboard is requested once the dialog shows, since the
									// edit field is attached only then.
									d.setOnShowListener(new DialogInterface.OnShowListener() {

										@Override
										public void onShow(
												DialogInterface dialog) {
											InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
											inputManager
													.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

										}
									});
									d.show();
								}
							}
						}).show();
	}

	/**
	 * Offers fixed relation names plus a free-text choice; a pick equal to the current text
	 * records nothing, and an empty custom entry is ignored.
	 */
	public void onMdyRelation() {
		final TextView relation = (TextView) findViewById(R.id.mdy_baby_info_profile_second_content);
		final CharSequence[] relations = { "爸爸", "妈妈", "爷爷", "奶奶", "外公",
				"外婆", "其他" };
		new AlertDialog.Builder(this)
				.setTitle("请选择亲属关系")
				.setItems(relations, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == relations.length - 1) {
							// last item lets the user type a custom relation
							final EditText edit = new EditText(
									AddOrMdyFamilyInfoActivity.this);
							edit.setPadding(
									getResources()
											.getDimensionPixelSize(
													R.dimen.register_editer_padding),
									getResources()
											.getDimensionPixelSize(
													R.dimen.register_editer_padding),
									getResources()
											.getDimensionPixelSize(
													R.dimen.register_editer_padding),
									getResources()
											.getDimensionPixelSize(
													R.dimen.register_editer_padding));
							edit.requestFocus();

							new AlertDialog.Builder(
									AddOrMdyFamilyInfoActivity.this)
									.setTitle("请输入亲属关系")
									.setView(edit)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													String string = edit
															.getText()
															.toString();
													if (!TextUtils
															.isEmpty(string)) {
														relation.setText(string);
														mNeedMdyInfo.put(
																"relation",
																string);
													}
												}
											}).show();
						} else {
							if (relation.getText().toString()
									.equals(relations[which])) {
							} else {
								relation.setText(relations[which]);
								mNeedMdyInfo.put("relation",
										relations[which].toString());
							}
						}
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no menu entries come from this screen.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the superclass first; only a successful contact pick is handled
		// here.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			// A missing contact or empty cursor ends handling with the field unchanged.
			Cursor c = managedQuery(contactData, null, null, null, null);
			if (c == null || !c.moveToFirst())
				return;
			String contactId = c.getString(c
					.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			String hasPhone = c
					.getString(c
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			// Contacts without a phone number leave the field as it is.
			if (hasPhone.equalsIgnoreCase("1")) {
				Cursor phones = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						"contact_id = " + contactId,
						null,
						null);
				// The first phone of the contact is taken when it has several.
				phones.moveToFirst();
				TextView view = (TextView) findViewById(R.id.mdy_baby_info_profile_third_content);
				String cNumber = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Picking the number already shown queues no change; either way the phone cursor
				// is closed.
				if (view.getText().toString().equals(cNumber)) {
					phones.close();
					return;
				} else {
					view.setText(cNumber);
					mNeedMdyInfo.put("familymobilephone", cNumber);
					phones.close();
				}
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(
				com.giljulio.imagepicker.R.anim.abc_grow_fade_in_from_bottom,
				com.giljulio.imagepicker.R.anim.abc_shrink_fade_out_from_bottom);
	}

	@Override
	protected void onDestroy() {
		// The cursor lives as long as the screen because the delete and save tasks read from it
		// after doInit.
		if (mCursor != null) {
			mCursor.close();
		}
		super.onDestroy();
	}
}
