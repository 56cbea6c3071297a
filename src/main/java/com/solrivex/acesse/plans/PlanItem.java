package com.solrivex.acesse.plans;

/**
 * One plan or subscription row. Every field is a String, including the numeric ones, which the
 * adapters parse when binding. PlansAdapter reads optionalVisibility and infoVisibility directly,
 * since this class has no getters for them.
 */
public class PlanItem {
        String title;
        /**
         * Compared with the unlimited string resource. A null here throws, and the adapter's catch
         * stops the row.
         */
        String validPeriod;
        String prevMonthPayments;
        /**
         * Must hold an integer string for usageBar.setProgress. A non-numeric value stops the row
         * the same way as maxValue.
         */
        String usedValue;
        /**
         * Shown before the days_left text unless validPeriod equals the unlimited string.
         */
        String daysLeft;
        /**
         * Must hold an integer string, because the adapters call Integer.valueOf on it. A
         * non-numeric value throws NumberFormatException, and zero throws ArithmeticException when
         * the screen width is divided by it. In both cases the adapter's catch stops the rest of
         * the row, which keeps any values already set.
         */
        String maxValue;
        String nextMonthPayments;
        String startPeriod;
        String planName;
        String planDetails;
        String yearPsvHint;
        String psvCmlHint;
        String balanceHint;
        String yearPsvValue;
        String psvCmlValue;
        String balanceValue;
        String bonusHint;
        String bonus2Hint;
        String bonus3Hint;
        String bonusValue;
        String bonus2Value;
        String bonus3Value;
        /**
         * In PlansAdapter only the exact, case-sensitive "gone" hides the optional section. Any
         * other value shows it, and null throws NullPointerException, which that branch does not
         * catch.
         */
        String optionalVisibility;
        /**
         * Only the exact "gone" hides infoLayout and shrinks it to a height of 1. A null value
         * throws without being caught.
         */
        String infoVisibility;
        String name;
        String description;
        String firstLabel;
        String secondLabel;
        String firstValue;
        String secondValue;
        String firstNote;
        String secondNote;
        String firstVisibility;
        String secondVisibility;

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the usedValue
     */
    public String getUsedValue() {
        return usedValue;
    }

    /**
     * @param usedValue the usedValue to set
     */
    public void setUsedValue(String usedValue) {
        this.usedValue = usedValue;
    }

    /**
     * @return the daysLeft
     */
    public String getDaysLeft() {
        return daysLeft;
    }

    /**
     * @param daysLeft the daysLeft to set
     */
    public void setDaysLeft(String daysLeft) {
        this.daysLeft = daysLeft;
    }

    /**
     * @return the maxValue
     */
    public String getMaxValue() {
        return maxValue;
    }

    /**
     * @param maxValue the maxValue to set
     */
    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * @return the planName
     */
    public String getPlanName() {
        return planName;
    }

    /**
     * @param planName the planName to set
     */
    public void setPlanName(String planName) {
        this.planName = planName;
    }

    /**
     * @return the planDetails
     */
    public String getPlanDetails() {
        return planDetails;
    }

    /**
     * @param planDetails the planDetails to set
     */
    public void setPlanDetails(String planDetails) {
        this.planDetails = planDetails;
    }

    /**
     * @return the yearPsvHint
     */
    public String getYearPsvHint() {
        return yearPsvHint;
    }

    /**
     * @param yearPsvHint the yearPsvHint to set
     */
    public void setYearPsvHint(String yearPsvHint) {
        this.yearPsvHint = yearPsvHint;
    }

    /**
     * @return the psvCmlHint
     */
    public String getPsvCmlHint() {
        return psvCmlHint;
    }

    /**
     * @param psvCmlHint the psvCmlHint to set
     */
    public void setPsvCmlHint(String psvCmlHint) {
        this.psvCmlHint = psvCmlHint;
    }

    /**
     * @return the balanceHint
     */
    public String getBalanceHint() {
        return balanceHint;
    }

    /**
     * @param balanceHint the balanceHint to set
     */
    public void setBalanceHint(String balanceHint) {
        this.balanceHint = balanceHint;
    }

    /**
     * @return the yearPsvValue
     */
    public String getYearPsvValue() {
        return yearPsvValue;
    }

    /**
     * @param optionalVisibility the optionalVisibility to set
     */
    public void setOptionalVisibility(String optionalVisibility) {
        this.optionalVisibility = optionalVisibility;
    }

    /**
     * @return the psvCmlValue
     */
    public String getPsvCmlValue() {
        return psvCmlValue;
    }

    /**
     * @param yearPsvValue the yearPsvValue to set
     */
    public void setYearPsvValue(String yearPsvValue) {
        this.yearPsvValue = yearPsvValue;
    }

    /**
     * @return the balanceValue
     */
    public String getBalanceValue() {
        return balanceValue;
    }

    /**
     * @param psvCmlValue the psvCmlValue to set
     */
    public void setPsvCmlValue(String psvCmlValue) {
        this.psvCmlValue = psvCmlValue;
    }

    /**
     * @return the bonusHint
     */
    public String getBonusHint() {
        return bonusHint;
    }

    /**
     * @param balanceValue the balanceValue to set
     */
    public void setBalanceValue(String balanceValue) {
        this.balanceValue = balanceValue;
    }

    /**
     * @return the bonus2Hint
     */
    public String getBonus2Hint() {
        return bonus2Hint;
    }

    /**
     * @param infoVisibility the infoVisibility to set
     */
    public void setInfoVisibility(String infoVisibility) {
        this.infoVisibility = infoVisibility;
    }

    /**
     * @return the bonus3Hint
     */
    public String getBonus3Hint() {
        return bonus3Hint;
    }

    /**
     * @param bonusHint the bonusHint to set
     */
    public void setBonusHint(String bonusHint) {
        this.bonusHint = bonusHint;
    }

    /**
     * @return the bonusValue
     */
    public String getBonusValue() {
        return bonusValue;
    }

    /**
     * @param bonus2Hint the bonus2Hint to set
     */
    public void setBonus2Hint(String bonus2Hint) {
        this.bonus2Hint = bonus2Hint;
    }

    /**
     * @return the bonus2Value
     */
    public String getBonus2Value() {
        return bonus2Value;
    }

    /**
     * @param bonus3Hint the bonus3Hint to set
     */
    public void setBonus3Hint(String bonus3Hint) {
        this.bonus3Hint = bonus3Hint;
    }

    /**
     * @return the bonus3Value
     */
    public String getBonus3Value() {
        return bonus3Value;
    }

    /**
     * @param bonusValue the bonusValue to set
     */
    public void setBonusValue(String bonusValue) {
        this.bonusValue = bonusValue;
    }

    /**
     * @return the prevMonthPayments
     */
    public String getPrevMonthPayments() {
        return prevMonthPayments;
    }

    /**
     * @param bonus2Value the bonus2Value to set
     */
    public void setBonus2Value(String bonus2Value) {
        this.bonus2Value = bonus2Value;
    }

    /**
     * @return the nextMonthPayments
     */
    public String getNextMonthPayments() {
        return nextMonthPayments;
    }

    /**
     * @param bonus3Value the bonus3Value to set
     */
    public void setBonus3Value(String bonus3Value) {
        this.bonus3Value = bonus3Value;
    }

    /**
     * @return the startPeriod
     */
    public String getStartPeriod() {
        return startPeriod;
    }

    /**
     * @param prevMonthPayments the prevMonthPayments to set
     */
    public void setPrevMonthPayments(String prevMonthPayments) {
        this.prevMonthPayments = prevMonthPayments;
    }

    /**
     * @return the validPeriod
     */
    public String getValidPeriod() {
        return validPeriod;
    }

    /**
     * @param nextMonthPayments the nextMonthPayments to set
     */
    public void setNextMonthPayments(String nextMonthPayments) {
        this.nextMonthPayments = nextMonthPayments;
    }

    /**
     * @param startPeriod the startPeriod to set
     */
    public void setStartPeriod(String startPeriod) {
        this.startPeriod = startPeriod;
    }

    /**
     * @param validPeriod the validPeriod to set
     */
    public void setValidPeriod(String validPeriod) {
        this.validPeriod = validPeriod;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param firstLabel the firstLabel to set
     */
    public void setFirstLabel(String firstLabel) {
        this.firstLabel = firstLabel;
    }

    /**
     * @param secondLabel the secondLabel to set
     */
    public void setSecondLabel(String secondLabel) {
        this.secondLabel = secondLabel;
    }

    /**
     * @param firstValue the firstValue to set
     */
    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    /**
     * @param secondValue the secondValue to set
     */
    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * @param firstNote the firstNote to set
     */
    public void setFirstNote(String firstNote) {
        this.firstNote = firstNote;
    }

    /**
     * @param secondNote the secondNote to set
     */
    public void setSecondNote(String secondNote) {
        this.secondNote = secondNote;
    }

    /**
     * @param firstVisibility the firstVisibility to set
     */
    public void setFirstVisibility(String firstVisibility) {
        this.firstVisibility = firstVisibility;
    }

    /**
     * @param secondVisibility the secondVisibility to set
     */
    public void setSecondVisibility(String secondVisibility) {
        this.secondVisibility = secondVisibility;
    }

}
