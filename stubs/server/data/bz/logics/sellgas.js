// 售气记账：按卡号找用户（没有则建档），累加购气量和次数，记一笔售气记录
hint.hint("正在查询用户...");
var users = JSON.parse(sql.query("userByCard", [data.f_card_id]));
if (users.length == 0) {
    sql.execute("addUser", [data.f_card_id, data.f_user_name]);
}
hint.hint("正在记录售气...");
sql.execute("addGas", [data.f_pregas, data.f_card_id]);
sql.execute("addSell", [data.f_pregas, data.f_preamount, data.f_card_id]);
var user = JSON.parse(sql.query("userByCard", [data.f_card_id]))[0];
({code: 200, f_user_name: user.f_user_name, f_total_gas: user.f_total_gas, f_times: user.f_times});
