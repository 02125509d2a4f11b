update t_userinfo set f_total_gas = f_total_gas + ?, f_times = f_times + 1 where f_card_id = ?
