/*
 * Drives one ECG recording through the MgcMeasure library, held as a process-wide singleton.
 * ecgAlgorithmInit must run first: it stamps the start time, builds the per-user file path and
 * initializes the library. ecgMeasureXmlInit then fills an ECGData record from those values.
 * During the recording, pushDataToAglorithm feeds parsed blocks and addMeasurChif writes
 * annotations. ecgMeasureXmlSave ends the session: it either discards a too-short recording, or
 * stores the record and writes an XML file with timing, patient and device info.
 */
package com.zenletro.protocol;

import android.content.Context;

import com.zenletro.database.ECGSQLiteOperate;
import com.zenletro.database.UserSQLiteOperate;
import com.zenletro.mgclib.MgcMeasure;
import com.zenletro.model.ECGBlock;
import com.zenletro.model.ECGData;
import com.zenletro.model.UserInfoBean;
import com.zenletro.protocol.parser.DataParser;
import com.zenletro.utils.ByteUtil;
import com.zenletro.utils.FileUtil;
import com.zenletro.utils.TimeUtils;
import com.zenletro.utils.Utils;
import com.zenletro.utils.appConfigure;
import com.zenletro.utils.sp_manager;
import com.orhanobut.logger.Logger;

import java.io.File;

public class EcgAlgorithm {

	/**
	 * Set from outside; saved as the record's mark on a successful save and reset to 0 on either
	 * outcome.
	 */
	public int mlist;
	public String filePath;
	/**
	 * Incremented when a pushdata result has bit 2 set; below 10 at save time, the recording is
	 * discarded.
	 */
	public int heartCount;
	public ECGData ecgdata;

	private String measureStartTime = "";       //测量开始时间
	private String measureEndTime = "";         //测量结束时间
	private long startTime;

	/**
	 * Created lazily with no synchronization; the instance keeps the application context, not the
	 * context passed in.
	 */
	public static EcgAlgorithm ecgAlgorithm;
	private Context mContext;
	private ECGSQLiteOperate mECGSQLiteOperate;

	/**
	 * Fallback of 50 zeros returned by getOutDataPtr when the library gives no output buffer.
	 */
	private double[] defaultData = new double[50];
	private MgcMeasure mMgcMeasure;  //算法对象 ，获取心率 呼吸等
	public boolean isMgcMeasureInit = false;


	private EcgAlgorithm(Context context) {
		this.mContext = context.getApplicationContext();
		mECGSQLiteOperate = new ECGSQLiteOperate(mContext);
	}

	public static EcgAlgorithm getInstance(Context context) {
		if (ecgAlgorithm == null) {
			ecgAlgorithm = new EcgAlgorithm(context);
		}
		return ecgAlgorithm;
	}

	public boolean getAlgorithmStatus() {
		return isMgcMeasureInit;
	}


	/**
	 * ECG算法初始化
	 */
	public void ecgAlgorithmInit() {
		startTime = System.currentTimeMillis();
		measureStartTime = TimeUtils.getString(startTime, "yyyy-MM-dd-HH-mm-ss");
		// The path becomes CR_PATH/<login phone>/<start time>. Only the per-user directory is
		// created here; the full path is what the library gets and what is later deleted or
		// checked.
		filePath = appConfigure.CR_PATH + File.separator + sp_manager.getLoginPhone(mContext);
		FileUtil.creatPath(filePath);
		filePath = filePath + File.separator + measureStartTime;
		// Set while a recording is in progress and cleared at the start of ecgMeasureXmlSave.
		Utils.setStringSharedPreference(mContext, "measureStartTime", measureStartTime);
		heartCount = 0;

		mMgcMeasure = MgcMeasure.getInstance();
		isMgcMeasureInit = true;
		// 250 matches the divisor used to turn sample counts into seconds, and 81.24 matches the
		// value later written to the XML data info.
		mMgcMeasure.init(filePath, (short) 3, 1, 250, 50, 81.24f);
	}

	/**
	 * Needs ecgAlgorithmInit first, since mMgcMeasure is only set there. Returns the vital-sign
	 * value only when bit 1 of the pushdata result is set, and 0 otherwise; bit 2 bumps
	 * heartCount, so a result of 3 does both.
	 */
	public int pushDataToAglorithm(ECGBlock ecgblock) {
		short pulse = 0;
		int aglorithmResult;
		aglorithmResult = mMgcMeasure.pushdata(ecgblock.getECG(), ecgblock.getSeqID(), ecgblock.getAccx(), ecgblock.getAccy(), ecgblock.getAccz());
		if ((aglorithmResult & 1) != 0) {
			pulse = mMgcMeasure.getvitalsigns();
		}

		if ((aglorithmResult & 2) != 0) {
			heartCount++;
		}
		return pulse;
	}

	/**
	 * Must follow ecgAlgorithmInit, because it reads the start time and file path set there.
	 */
	public void ecgMeasureXmlInit() {
		ecgdata = new ECGData();
		ecgdata.setECGDATA_id(sp_manager.getLoginPhone(mContext));
		ecgdata.setECGDIAG_date(measureStartTime);
		ecgdata.setECGDATA_address(filePath);
	}

	public boolean ecgMeasureXmlSave() {
		Utils.setStringSharedPreference(mContext, "measureStartTime", "");
		int time = 0;
		try {
			// Whole seconds recorded, for example 15,100 samples / 250 = 60. If the call throws,
			// time stays 0 and the recording is discarded below.
			time = mMgcMeasure.getCurSmpCounts() / 250;
		}catch (Exception e){
			e.printStackTrace();
		}
		// The end time comes from the sample count, not the wall clock: a 10:00:00 start with 60 s
		// gives 10:01:00.
		long endTime = startTime + time * 1000;

		measureEndTime = TimeUtils.getString(endTime, "yyyy-MM-dd-HH-mm-ss");

		// Fewer than 10 counted beats or under 60 seconds discards everything: the library is
		// released, the recording file deleted, and no record stored.
		if(heartCount < 10 || time < 60){
			mlist = 0;
			heartCount = 0;
			mMgcMeasure.release();
			isMgcMeasureInit = false;
			FileUtil.deleteFile(filePath);
			return false;
		}

		ecgdata.setECGDATA_mark(mlist);
		mlist = 0;
		ecgdata.setECGDATA_time(mMgcMeasure.getCurSmpCounts() / 250);

		// The database record is inserted only when the friend tag is 0; the XML file is written
		// either way.
		if (sp_manager.getFriendTag(mContext) == 0) {
			mECGSQLiteOperate.insertAccount(ecgdata);
		}

		mMgcMeasure.release();
		isMgcMeasureInit = false;
		// Only a creatxml result of 1 continues. The XML is then built in order: data info,
		// optional patient info, device info, then mgcxml_OnSave.
		if (mMgcMeasure.creatxml(filePath) == 1) {
			mMgcMeasure.mgcxml_InitEdit(filePath);

			String startDate = TimeUtils.getXMLModuleDate(measureStartTime);
			startDate = DataParser.toUtf8(startDate);
			String endDate = TimeUtils.getXMLModuleDate(measureEndTime);
			endDate = DataParser.toUtf8(endDate);
			// 81.24 and 250 repeat the values given to init.
			mMgcMeasure.mgcxml_AddDataInfo(startDate, endDate, "81.24", "250");

			UserInfoBean userInfoBean = UserSQLiteOperate.getInstance(mContext).selectById(sp_manager.getLoginUserID(mContext));
			// Patient info is skipped when no user row matches the logged-in ID.
			if (userInfoBean != null) {
				try {
					String sex = "";
					String smoke = "";
					String name = "";
					String weight = "";
					String height = "";

					// Codes other than "1" or "2", null among them, leave the field empty. Any
					// exception in this block drops all patient info, but the file is still saved.
					if ("1".equals(userInfoBean.getSmoke())) {
						smoke = DataParser.toUtf8("是");
					} else if ("2".equals(userInfoBean.getSmoke())) {
						smoke = DataParser.toUtf8("否");
					}

					if ("1".equals(userInfoBean.getGender())) {
						sex = DataParser.toUtf8("男");
					} else if ("2".equals(userInfoBean.getGender())) {
						sex = DataParser.toUtf8("女");
					}

					if (userInfoBean.getHeight() != null) {
						// A height of 170 gives "170cm".
						height = userInfoBean.getHeight() + "cm";
					}
					if (userInfoBean.getWeight() != null) {
						weight = userInfoBean.getWeight() + "kg";
					}

					name = DataParser.toUtf8(userInfoBean.getName());
					if (name == null) {
						name = "";
					}
					String deviceUserId = userInfoBean.getSerialNumber();
					Logger.i(" ***" + deviceUserId);
					
					String birthday = userInfoBean.getBirthday();
					if(birthday == null)
					{
						birthday = "";
					}
					String contact = sp_manager.getLoginPhone(mContext);
					if(contact == null)
					{
						contact = "";
					}
					String illness = userInfoBean.getIllness();
					if(illness == null)
					{
						illness = "";
					}
					mMgcMeasure.mgcxml_AddPatientInfo(name, sex, height, weight, birthday, smoke, contact, deviceUserId, "1", illness);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String devVersion = "MagitorCare_B0";
			String macAddress = sp_manager.getDeviceMAC(mContext);
			mMgcMeasure.mgcxml_AddDeviceInfo(devVersion, macAddress);

			mMgcMeasure.mgcxml_OnSave();

			// The result is whether the file at filePath exists after saving.
			if (FileUtil.isFileExist(filePath)) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	public double[] getOutDataPtr() {
		double[] data = mMgcMeasure.getOutDataPtr();
		// Falls back to the 50 zeros so callers always get an array.
		if (data == null) {
			data = defaultData;
		}
		return data;
	}

	public int getCurSmpCounts() {
		// Elapsed whole seconds at 250 samples each.
		return mMgcMeasure.getCurSmpCounts() / 250;
	}

	/**
	 * Writes a 40-byte annotation: bytes 0-3 take the first four bytes of ByteUtil.toLH of the
	 * sample count, byte 4 is 0x34, byte 5 is zero, bytes 6-9 hold count, and the rest stay zero.
	 */
	public void addMeasurChif(int count) {
		byte[] chif = new byte[40];
		byte[] time = ByteUtil.toLH(mMgcMeasure.getCurSmpCounts());
		System.arraycopy(time, 0, chif, 0, 4);
		chif[4] = 0x34;
		byte[] data = ByteUtil.toLH(count);
		System.arraycopy(data, 0, chif, 6, 4);
		mMgcMeasure.writeannot(chif);
	}

	public int getEcgHeartCount() {
		return heartCount;
	}

	public ECGData getEcgdata() {
		return ecgdata;
	}

	public long getStartTime() {
		return startTime;
	}

}
