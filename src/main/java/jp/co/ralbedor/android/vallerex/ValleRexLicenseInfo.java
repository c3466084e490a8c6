/*
 * Carries license dates, remaining PC and issue counts and an issue flag; values are set only
 * through the nested Builder, and the outer class exposes getters alone.
 */
package jp.co.ralbedor.android.vallerex;

import java.util.Date;

/** ライセンスの情報。
 *
 */
public class ValleRexLicenseInfo {
	private Date startDate;
	private Date endDate;
	/**
	 * Integer counts stay null when the builder never sets them; withIssue defaults to false.
	 */
	private Integer remainingPc;
	private Integer remainingIssue;
	private boolean withIssue;
	
	/**
	 * Every setter writes into one instance created with the builder, and build returns that same
	 * instance, so a setter called after build also changes an object already handed out.
	 */
	public static class Builder {
		private ValleRexLicenseInfo info = new ValleRexLicenseInfo();
		
		public Builder setEndDate(Date date) {
			info.endDate = date;
			return this;
		}
		public Builder setStartDate(Date date) {
			info.startDate = date;
			return this;
		}
		public Builder setRemainingIssue(Integer remainingIssue) {
			info.remainingIssue = remainingIssue;
			return this;
		}
		public Builder setRemainingPc(Integer remainingPcCount) {
			info.remainingPc = remainingPcCount;
			return this;
		}
		public Builder setWithIssue(boolean hasIssue) {
			info.withIssue = hasIssue;
			return this;
		}
		
		public ValleRexLicenseInfo build() {
			return this.info;
		}
	}

	/** ライセンスの終了日時を返す。
	 * 
	 * @return ライセンスの終了日時
	 */
	public Date getEndDate() {
		return endDate;
	}

	/** 残り発行数を返す。
	 * 
	 * @return 残り発行数
	 */
	public Integer getRemainingIssue() {
		return remainingIssue;
	}

	/** PC制限までの残り台数を返す。
	 * 
	 * @return PC制限までの残り台数
	 */
	public Integer getRemainingPc() {
		return remainingPc;
	}

	/** ライセンスの開始日時を返す。
	 * 
	 * @return ライセンスの開始日時
	 */
	public Date getStartDate() {
		return startDate;
	}

	/** 発行権限があるかを返す。
	 * 
	 * @return true:発行権限有り false:発行権限無し
	 */
	public boolean isWithIssue() {
		return withIssue;
	}
}
