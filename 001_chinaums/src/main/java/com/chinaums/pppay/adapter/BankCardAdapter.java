/*
 * List adapter that renders each UserPayItemInfo in cardList as one item_bank_card row, reusing
 * inflated rows through a ViewHolder kept in the view tag. Selection is decided per row from the
 * constructor arguments. The account row is checked when paymentMedium is "9", and a card row is
 * checked when paymentMedium is not "9" and selectedCardNum equals its cardNum. So account and
 * card rows are never checked together. The list is stored by reference, so after changing it the
 * caller needs notifyDataSetChanged for rows to update.
 */
package com.chinaums.pppay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chinaums.pppay.R;
import com.chinaums.pppay.model.UserPayItemInfo;
import com.chinaums.pppay.util.Common;

import java.util.ArrayList;

/**
 * 付款方式列表：银行图标、银行名、卡类型、卡号后四位；账户支付（介质"9"）显示余额；当前选中的一行打勾。
 * 各来源页面（pageFrom）的行样式相同。
 */
public class BankCardAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<UserPayItemInfo> cardList;
    private String selectedCardNum;
    private String accountBalance;
    private String paymentMedium;

    public BankCardAdapter(Context context, ArrayList<UserPayItemInfo> cardList, String pageFrom,
                           String selectedCardNum, String accountBalance, String paymentMedium) {
        this.context = context;
        this.cardList = cardList;
        this.selectedCardNum = selectedCardNum;
        this.accountBalance = accountBalance;
        this.paymentMedium = paymentMedium;
    }

    @Override
    public int getCount() {
        return cardList.size();
    }

    @Override
    public Object getItem(int position) {
        return cardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row to reuse, so a new one is inflated.
        // Otherwise the tag already holds the holder created in this branch.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bank_card, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView) convertView.findViewById(R.id.iv_card_logo);
            holder.bankName = (TextView) convertView.findViewById(R.id.tv_card_bank_name);
            holder.cardType = (TextView) convertView.findViewById(R.id.tv_card_type);
            holder.cardTail = (TextView) convertView.findViewById(R.id.tv_card_tail);
            holder.selected = (ImageView) convertView.findViewById(R.id.iv_card_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserPayItemInfo card = cardList.get(position);
        boolean isSelected;
        if ("9".equals(card.paymentMedium)) { // 账户支付
            holder.logo.setImageResource(R.drawable.qmf_icon);
            String name = context.getResources().getString(R.string.ppplugin_accountpay_prompt);
            // The balance is appended only when known, in parentheses after the account prompt,
            // formatted by Common.moneyTran with mode 1.
            if (!Common.isNullOrEmpty(accountBalance)) {
                name += "（¥" + Common.moneyTran(accountBalance, 1) + "）";
            }
            holder.bankName.setText(name);
            // Visibility is set in both branches because a recycled row may previously have shown
            // the other kind of item.
            holder.cardType.setVisibility(View.GONE);
            holder.cardTail.setVisibility(View.GONE);
            isSelected = "9".equals(paymentMedium);
        } else {
            holder.logo.setImageResource(Common.getBankImg(card.bankName));
            holder.bankName.setText(card.bankName);
            holder.cardType.setVisibility(View.VISIBLE);
            holder.cardType.setText(cardTypeText(card.cardType));
            holder.cardTail.setVisibility(View.VISIBLE);
            holder.cardTail.setText("(" + Common.getCardTail4Nums(card.cardNum) + ")");
            // A card row stays unchecked while account pay is chosen. A null or empty
            // selectedCardNum checks no card.
            isSelected = !"9".equals(paymentMedium) && !Common.isNullOrEmpty(selectedCardNum)
                    && selectedCardNum.equals(card.cardNum);
        }
        holder.selected.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * "1"/"C" 信用卡，"0"/"D" 储蓄卡，"8" 全民花
     */
    private String cardTypeText(String cardType) {
        // Credit and debit accept a digit or a letter in either case. Code "8" returns a fixed
        // label, and unknown or null types give an empty label.
        if ("1".equals(cardType) || "C".equalsIgnoreCase(cardType)) {
            return context.getResources().getString(R.string.ppplugin_add_card_supportcard_credit);
        } else if ("0".equals(cardType) || "D".equalsIgnoreCase(cardType)) {
            return context.getResources().getString(R.string.ppplugin_add_card_supportcard_debit);
        } else if ("8".equals(cardType)) {
            return "全民花";
        }
        return "";
    }

    static class ViewHolder {
        ImageView logo;
        TextView bankName;
        TextView cardType;
        TextView cardTail;
        ImageView selected;
    }
}
